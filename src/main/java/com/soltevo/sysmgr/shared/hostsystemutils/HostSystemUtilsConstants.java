/*
 * Groups request keys for two kinds of host query. A file operation reports yes/no properties of
 * the path given under file-path, and a system operation reports Java system properties.
 */
package com.soltevo.sysmgr.shared.hostsystemutils;

/** 
 * This file provides the constants required to access host system information 
 * from the servlet.
 **/

public class HostSystemUtilsConstants 
{
   //Common properties
   public static final String FILE_OPERATION = "file";
   public static final String FILE_PROPERTIES = "file-properties";
   public static final String KEY = "key";
   
   //File Object related properties
   public static final String IS_FILE = "is-file";
   /**
    * Together with is-file, these name the yes/no attributes reported for the file at file-path.
    */
   public static final String CAN_EXECUTE = "can-execute";
   public static final String FILE_EXISTS = "exists";
   public static final String IS_DIRECTORY = "is-directory";
   /**
    * Parameter whose value is either the file or the system operation name.
    */
   public static final String OPERATION = "operation";
   public static final String FILE_PATH = "file-path";

   //System information related properties
   public static final String SYSTEM_OPERATION = "system";
   public static final String SYSTEM_PROPERTIES = "system-properties";
   /**
    * Values from here through user.name are standard Java system property names.
    */
   public static final String FILE_SEPERATOR = "file.separator";
   public static final String JAVA_CLASSPATH = "java.class.path";
   public static final String OS_ARCH = "os.arch";
   public static final String OS_NAME = "os.name";
   public static final String PATH_SEPERATOR = "path.separator";
   public static final String USER_DIR = "user.dir";
   public static final String USER_HOME = "user.home";
   public static final String USER_NAME = "user.name";
   /**
    * OS_LINUX and OS_SUN match exact os.name values. OS_WINDOWS is lowercase, while the JVM
    * reports Windows names capitalised, so a match against os.name needs a case-insensitive
    * comparison.
    */
   public static final String OS_LINUX = "Linux";
   public static final String OS_SUN = "SunOS";
   public static final String OS_WINDOWS="windows";
}
