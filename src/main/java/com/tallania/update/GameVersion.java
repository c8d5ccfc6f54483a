/*
 * Reads the build's version string once, from the classpath resource version.properties, and fails
 * class initialisation if the resource is absent or its value cannot be parsed.
 */
package com.tallania.update;

import java.io.InputStream;
import java.util.Properties;

public final class GameVersion
{
    public static final String CURRENT = load();

    private static String load()
    {
        Properties p = new Properties();
        try (InputStream in = GameVersion.class.getResourceAsStream("/version.properties"))
        {
            if (in == null) throw new IllegalStateException("Missing build version");
            p.load(in);
            String value = p.getProperty("version");
            // The parse result is discarded; the call only makes an invalid version throw, which
            // is then wrapped below.
            Version.parse(value);
            return value;
        }
        catch (Exception e) {throw new IllegalStateException("Cannot read build version", e);}
    }

    private GameVersion() {}
}
