/*
 * Declares what a measurement backend offers: logging events, reading the clock, the app instance
 * id and the app id, and managing user properties, including conditional ones filtered by a name
 * prefix and app id. It also reports the current screen.
 */
package app.config;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementService {

    void logEvent(String groupName, String name, Bundle value);

    long getCurrentTime();

    String getAppInstanceId();

    String getGmpAppId();

    void setUserId(String id);

    List getConditionalUserProperties(String userPropertyNamePrefix, String appId);

    void setConditionalUserProperty(final Bundle conditionalUserProperty);

    int getMaxUserProperties(String appId);

    Map getUserProperties(String userPropertyNamePrefix, String appId, boolean includeInternal);

    void setUserProperty(String userPropertyName, String appId, Bundle conditionalUserProperty);

    void deleteEvent(String appId);

    String getCurrentScreenClass();

    String getCurrentScreenName();
}
