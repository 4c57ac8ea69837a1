/* Host stand-in: minimal replacement for the host's i18n bundle (key -> text from /dsp-i18n.properties, else the key); not the module's code. */
package com.manageengine.dsp.framework.component.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdventNetResourceBundle
{
    private static final Logger LOGGER = Logger.getLogger(AdventNetResourceBundle.class.getName());

    private final Properties texts = new Properties();

    public AdventNetResourceBundle(String resource)
    {
        try (InputStream in = AdventNetResourceBundle.class.getResourceAsStream(resource))
        {
            if (in != null)
            {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Could not read " + resource, ex);
        }
    }

    /** The text for the key where the properties file has one, else the key itself. */
    public String getString(String key)
    {
        if (key == null)
        {
            return null;
        }
        return texts.getProperty(key, key);
    }
}
