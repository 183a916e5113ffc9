/*
 * Stand-in for the host platform's Platform class, which the web server's installation provides.
 * NativeStub asks it for the platform's name, whether the platform is supported and the name under
 * which its native library is loaded. Here the name is the os.name property, every platform is
 * supported and the library keeps its base name.
 */
package lotus.domino.util;

public final class Platform
{
   private Platform()
   {}

   /**
    * Returns the name of the platform the engine runs on.
    */
   public static String getName()
   {
      return System.getProperty("os.name");
   }

   /**
    * Returns true when the native library can be loaded on this platform.
    */
   public static boolean isSupported()
   {
      return true;
   }

   /**
    * Returns the name that System.loadLibrary takes for the given base name.
    */
   public static String getLibName(String baseName)
   {
      return baseName;
   }
}
