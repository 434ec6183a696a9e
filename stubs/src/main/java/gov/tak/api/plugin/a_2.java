// Stand-in for the map host's plug-in service controller: gives a plug-in the host's services by type.
package gov.tak.api.plugin;

public interface a_2 {

    <T> T getService(Class<T> type);
}
