package org.torrolix;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads config.properties (dbpath: the MS Access database) from the folder the program runs in.
 */
public class configReader {
    static Logger log = Logger.getLogger(configReader.class.getName());

    public Properties init_prop() {
        Properties prop = new Properties();
        String configFile = System.getProperty("user.dir") + "/" + "config.properties";
        try (FileInputStream fis = new FileInputStream(configFile)) {
            prop.load(fis);
        } catch (Exception e) {
            log.error("init_prop - Error: " + e.getMessage(), e);
            e.printStackTrace();
        }
        return prop;
    }
}
