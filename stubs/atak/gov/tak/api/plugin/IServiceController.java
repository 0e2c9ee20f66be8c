// Stand-in for the ATAK host: hands a plug-in the services the host registered.
package gov.tak.api.plugin;

public interface IServiceController {
    <T> T getService(Class<T> serviceClass);
}
