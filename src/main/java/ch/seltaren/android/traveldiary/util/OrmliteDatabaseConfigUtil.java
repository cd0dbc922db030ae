/*
 * Run as a standalone program, writes an ORMLite table configuration file named
 * ormlite_config.txt.
 */
package ch.seltaren.android.traveldiary.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class OrmliteDatabaseConfigUtil extends OrmLiteConfigUtil {
    public static void main(String[] args) throws Exception{
        writeConfigFile("ormlite_config.txt");
    }
}
