// Stands in for the host platform: logs a call of one of its services; the service's work is the platform's own.
package kd.bos.web;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(DispatchServiceHelper.class);

    public static void invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        LOGGER.info("invoke {} {}.{} {}", appId, serviceName, methodName, Arrays.toString(params));
    }
}
