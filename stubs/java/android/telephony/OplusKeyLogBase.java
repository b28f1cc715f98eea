// Stands in for the host's framework: names a key-log type.
package android.telephony;

public class OplusKeyLogBase {
    public static String getStringFromType(int type) {
        return "keylog_type_" + type;
    }
}
