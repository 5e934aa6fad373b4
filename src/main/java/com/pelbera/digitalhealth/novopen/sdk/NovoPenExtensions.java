package com.pelbera.digitalhealth.novopen.sdk;

import java.util.Date;

/**
 * What the app knows of a pen beyond what the pen itself holds; any value may be null.
 */
public interface NovoPenExtensions {

    Date getLastConfigurationRead();

    Date getActivationTime();

    Date getRegistrationTime();

    Date getDoseLogStartDate();

    PenModel getPenModel();

    PenColour getPenColour();

    String getPenDrug();

    String getCustomName();
}
