// Stand-in for the NovoPen SDK's ManagerFactory and the pen it reads over NFC (plain stand-in of
// the device): a pen is put on a tag with putPen (by a test), keyed by the tag's id;
// synchronize reads it from there at once, on the calling thread.
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.content.Context;
import android.nfc.Tag;

import com.pelbera.digitalhealth.novopen.sdk.AnalyticsEvent;
import com.pelbera.digitalhealth.novopen.sdk.ConnectionErrorNoRetry;
import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.Logger;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.Monitor;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SynchronizationState;
import com.pelbera.digitalhealth.novopen.sdk.SynchronizeResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagerFactory {

    private static final Map<String, NovoPen> PENS = new HashMap<>();

    /** Puts the pen on the tag with this id; null takes it off. */
    public static synchronized void putPen(byte[] tagId, NovoPen pen) {
        if (pen == null) {
            PENS.remove(Arrays.toString(tagId));
        } else {
            PENS.put(Arrays.toString(tagId), pen);
        }
    }

    private static synchronized NovoPen penOn(Tag tag) {
        return PENS.get(Arrays.toString(tag.getId()));
    }

    public static Manager getManager(Context context, Logger logger, Monitor monitor) {
        return (tag, knownPens, now, callback) -> {
            NovoPen pen = penOn(tag);
            if (pen == null) {
                SdkError error = ConnectionErrorNoRetry.notNovoPen("The tag is not a NovoPen", null);
                logger.e("NovoPen", error.getMessage(), error);
                monitor.trackEvent(new AnalyticsEvent(error.getCode().eventName,
                        new AnalyticsEvent.Attributes(null, now, 0, error.getMessage(),
                                error.getExtendedMessage(), null)));
                callback.onError(error);
                return;
            }
            // The days of the dose log are reported as still to come, then as transferred.
            int days = 0;
            if (pen.getDoseLog() != null) {
                Set<Long> dayNumbers = new HashSet<>();
                for (Dose dose : pen.getDoseLog().getDoses()) {
                    dayNumbers.add(dose.getDoseTime().getTime() / 86_400_000L);
                }
                days = dayNumbers.size();
            }
            callback.onNewState(new SynchronizationState(SynchronizationState.State.CONNECTED, 0, days));
            callback.onNewState(new SynchronizationState(SynchronizationState.State.READING_DOSE_LOG, 0, days));
            callback.onNewState(new SynchronizationState(SynchronizationState.State.COMPLETED, days, 0));
            logger.d("NovoPen", "read pen " + pen.getSystemId());
            callback.onSuccess(isKnown(pen, knownPens)
                    ? new SynchronizeResult(null, pen)
                    : new SynchronizeResult(pen, null));
        };
    }

    private static boolean isKnown(NovoPen pen, List<NovoPen> knownPens) {
        for (NovoPen known : knownPens) {
            if (known.getSystemId() == pen.getSystemId()) {
                return true;
            }
        }
        return false;
    }
}
