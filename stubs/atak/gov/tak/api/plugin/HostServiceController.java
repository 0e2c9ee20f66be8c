// Stand-in for the ATAK host: the host's service controller; the host registers its services.
package gov.tak.api.plugin;

import java.util.HashMap;
import java.util.Map;

public class HostServiceController implements IServiceController {
    private final Map<Class<?>, Object> services = new HashMap<>();

    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }
}
