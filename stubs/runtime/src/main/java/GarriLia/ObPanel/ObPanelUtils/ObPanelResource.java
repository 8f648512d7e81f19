// Stand-in for the runtime of generated functions: panel or localisation resource file.
package GarriLia.ObPanel.ObPanelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;

/** A properties file. getProperty fails for a missing key; get() gives null. */
public class ObPanelResource extends Properties {

    public ObPanelResource(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            load(in);
        }
    }

    public String getProperty(String key) {
        String v = super.getProperty(key);
        if (v == null) throw new MissingResourceException("No resource " + key, getClass().getName(), key);
        return v;
    }
}
