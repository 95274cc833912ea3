/*
 * Holds five text values, the instrumentor's address, port and size and the host and resource it
 * instruments; each getter returns what its setter last stored, and null until then.
 */
package jaltaria.model.instrumentation;

/**
 * Where the instrumentor runs and which host and resource it instruments.
 */
public class InstrumentorSettings {
    private String address;
    /**
     * Port and size are kept as strings, unparsed, so any text a caller sets is stored as it is.
     */
    private String port;
    private String size;
    private String host;
    private String resource;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
