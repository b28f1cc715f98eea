// Stands in for the host's framework: the base that service state listeners subclass.
package com.android.internal.telephony;

public abstract class OplusSsChangedListener implements IOplusSsChangedListener {
}
