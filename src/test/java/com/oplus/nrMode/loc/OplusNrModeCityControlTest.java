/*
 * Checks how the plug-in picks an NR mode from city, province and operator lists kept in system
 * settings and from the location the host reports. getNrModeFromCityCfg takes a phone id and a
 * mode and returns the mode to use. The tests expect it to change the mode only in auto mode. The
 * last test follows a location change into the phone's actual mode: the change is applied at once
 * with the screen off and held while the screen is on.
 */
package com.oplus.nrMode.loc;

import static org.junit.Assert.assertEquals;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeCityControlTest {
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
        // Auto mode on with auto NR mode 1, so unset phones read 1; the clock then moves three
        // seconds before each test.
        host.manager.setUserPreference(1, 0, 1);
        host.advance(Duration.ofSeconds(3));
    }

    /**
     * Every list change writes the setting, makes the plug-in reread its city config, then updates
     * DDS and sub SIM info with 1.
     */
    private void configure(String name, String value) {
        host.putSystemSetting(name, value);
        host.plugIn.updateCityNrModeCfg();
        host.plugIn.updateDdsAndSubSimInfo(1);
    }

    @Test
    public void theModeFollowsTheCityProvinceAndOperatorLists() {
        configure("cmcc_sa_city_list", "Beijing,Shenzhen");
        host.setLocation("Guangdong", "Shenzhen");
        // Shenzhen is in the city list, yet a mode of 1 comes back as 0 until sa_prefered_city is
        // 1, and then comes back as 3.
        assertEquals(0, host.plugIn.getNrModeFromCityCfg(0, 1));
        configure("sa_prefered_city", "1");
        assertEquals(3, host.plugIn.getNrModeFromCityCfg(0, 1));

        host.setLocation("Hunan", "Changsha");
        // Changsha is in no list, so a mode of 0 comes back as 1. A province list naming Hunan
        // makes it 0, and so does an operator list naming 46000 once that province list is
        // cleared.
        assertEquals(1, host.plugIn.getNrModeFromCityCfg(0, 0));
        configure("cmcc_sa_pro_list", "Hunan");
        assertEquals(0, host.plugIn.getNrModeFromCityCfg(0, 0));
        configure("cmcc_sa_pro_list", "");
        configure("operator_sa_list", "46000");
        assertEquals(0, host.plugIn.getNrModeFromCityCfg(0, 0));
    }

    @Test
    public void outsideAutoModeTheModeComesBackUnchanged() {
        configure("cmcc_sa_city_list", "Shenzhen");
        host.setLocation("Hunan", "Changsha");
        host.manager.setUserPreference(0, 0, 1);
        // Auto mode off, and auto mode on with auto NR mode 0, both return the 0 passed in.
        assertEquals(0, host.plugIn.getNrModeFromCityCfg(0, 0));
        host.manager.setUserPreference(1, 0, 0);
        assertEquals(0, host.plugIn.getNrModeFromCityCfg(0, 0));
    }

    @Test
    public void aLocationChangeSetsTheModeAtOnceWithTheScreenOffAndWaitsForItOtherwise() {
        configure("cmcc_sa_city_list", "Shenzhen");
        // Phones start at 1 from setUp. With the screen off, moving into Shenzhen sets 0 at once.
        // With the screen on, leaving for Changsha keeps 0 until the screen goes off, and then
        // both phones read 1.
        assertEquals(1, host.manager.getCurrentNrMode(0));
        host.setScreenOn(false);
        host.setLocation("Guangdong", "Shenzhen");
        assertEquals(0, host.manager.getCurrentNrMode(0));
        host.setScreenOn(true);
        host.setLocation("Hunan", "Changsha");
        assertEquals(0, host.manager.getCurrentNrMode(0));
        host.setScreenOn(false);
        assertEquals(1, host.manager.getCurrentNrMode(0));
        assertEquals(1, host.manager.getCurrentNrMode(1));
    }
}
