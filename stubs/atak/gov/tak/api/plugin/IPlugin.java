// Stand-in for the ATAK host: the interface of a plug-in the host loads.
package gov.tak.api.plugin;

public interface IPlugin {
    void onStart();

    void onStop();
}
