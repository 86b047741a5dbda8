package com.webmethods.sc.auditing.api.config;

/**
 * Stand-in for the configuration of one audit destination. The URI names its kind:
 * "dir:PATH" a directory of rolled-over log files, "file:..." one file, and
 * "java:webmethods/jdbc/ALIAS" a database reached through the JDBC functional alias.
 */
public interface IWmDestinationConfig
{
    String getName();

    void setName(String name);

    String getUri();

    void setUri(String uri);

    /** The file system path of a "dir:" or "file:" URI, spaces decoded; null otherwise. */
    String getUriPath();

    boolean isFile();

    boolean isDirectory();

    boolean isDataSource();

    String getTSTimeZone();

    void setTSTimeZone(String timeZone);

    IWmRolloverConfig[] getRolloverConfig();

    void setRolloverConfig(IWmRolloverConfig[] rollover);
}
