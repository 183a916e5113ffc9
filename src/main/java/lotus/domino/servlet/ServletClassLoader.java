/*
 * Loads servlet classes and resources, asking the system loader first and then searching its own
 * list of directories and jar or zip files. Each class it defines is recorded in a cache together
 * with the file it came from and that file's timestamp. Classes the system supplies are cached
 * too, but with no origin, so they are never reported as stale. The two shouldReload methods
 * compare the cached timestamps with the files on disk, and reinstantiate builds a fresh loader
 * over the same checked classpath so that changed classes can be loaded again.
 */
package lotus.domino.servlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class loader that looks in the system classpath first and then in its own
 * classpath.
 * 
 * It loads a class as follows:
 * 
 * a) The class name is checked against an internal cache. b) If the name is
 * found in the cache, then the previously loaded Class is returned. c) If the
 * name is not found, then we check to see whether or not we are allowed to load
 * the class from under this classloader; if not, the system loads it. d) If we
 * are allowed to load under this classloader, then I: we try to load the class
 * from the system classpath. II: If that fails, we iterate through the internal
 * classpath looking for the named class, and if we find it, we define it and
 * return that to the caller. III: If we're unable to find the class in the
 * classpath, then we attempt to load the class from the system classpath again.
 */
public class ServletClassLoader extends ClassLoader {

  /***
   * Constructor that takes a classpath, which it tokenizes on the system's path
   * separator.
   */
  public ServletClassLoader(String classpath) {
    // Entries are collected into a Vector first because the number of tokens is not known until
    // tokenizing ends.
    Vector tmpClasspath = new Vector();
    if (classpath != null) {
      String pathsep = System.getProperty("path.separator");
      // Add colon too.
      if (0 <= pathsep.indexOf(":"))
        pathsep += ":";

      // Add semicolon too.
      if (0 <= pathsep.indexOf(";"))
        pathsep += ";";

      // StringTokenizer treats every character of pathsep as a delimiter and skips empty tokens,
      // so with ';' as the separator "a.jar;;lib" yields just "a.jar" and "lib".
      StringTokenizer tokenizer = new StringTokenizer(classpath, pathsep);
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        tmpClasspath.addElement(new File(token));
      }
    }
    // The array keeps the order of the tokens, and init culls the bad entries from it.
    File[] cp = new File[tmpClasspath.size()];
    Enumeration elements = tmpClasspath.elements();
    for (int i = 0; elements.hasMoreElements(); i++)
      cp[i] = (File) elements.nextElement();

    init(cp);
  }

  /***
   * Constructor that initializes classloader with given classpath.
   */
  public ServletClassLoader(File[] classpath) {
    init(classpath);
  }

  /***
   * Initialize internal state, and cull validity of given classpath.
   */
  private void init(File[] classpath) {
    // The cache is created before any lookup, so loadClass and shouldReload can rely on it being
    // non-null.
    i_cache = new Hashtable();
    i_classpath = new Vector(classpath.length);

    // Entries that are missing, unreadable, or neither a directory nor a .jar/.zip file are logged
    // and dropped. The rest keep their order, which is the order loadClass and the resource
    // lookups search them.
    for (int i = 0; i < classpath.length; i++) {
      File cpElem = classpath[i];

      // Error if does not exist.
      if (!cpElem.exists())
        Domino.logError("err.file_or_dir_does_not_exist", cpElem.getPath());

      // Error if we can't read it.
      else if (!cpElem.canRead())
        Domino.logError("err.no_read_access_for_file", cpElem.getPath());

      // Error if it isn't a directory and it isn't a jar or zip file.
      else if (!cpElem.isDirectory() && !cpElem.getName().endsWith(".jar")
          && !cpElem.getName().endsWith(".zip"))
        Domino.logError("err.not_dir_zip_or_jar", cpElem.getPath());

      // Otherwise, add to classpath.
      else
        i_classpath.addElement(cpElem);
    }
    // Gives each loader a distinct number in trace output, so the messages of a reloaded loader
    // can be told apart from those of the loader it replaced.
    i_generation = c_generationCounter++;
  }

  /***
   * Perform a "long" timestamp check to see whether or not we should reload the
   * class.
   * 
   * If the class wasn't loaded from this classloader we return false. If the
   * class file no longer exists, we return false. Otherwise, we return true if
   * the class file's last modification timestamp is greater than when we last
   * loaded the class file.
   */
  public synchronized boolean shouldReload(String name) {
    // A null entry means this loader has never been asked for the name.
    ClassCacheEntry cce = (ClassCacheEntry) i_cache.get(name);

    debugTrace("Should we reload " + name + "?");
    if (null == cce) {
      debugTrace(name + " wasn't even loaded.");
      return false;
    }
    if (cce.isSystemClass()) {
      debugTrace(name + " is from system : can't reload.");
      return false;
    }

    // File.lastModified returns 0 for a file that no longer exists, so a deleted origin compares
    // as not newer and gives false here.
    boolean shouldReload = cce.origin.lastModified() > cce.lastModified;
    debugTrace(cce.origin.lastModified() + " > " + cce.lastModified + " : "
        + (shouldReload ? " yes." : " no."));
    return shouldReload;
  }

  /***
   * Check the contents of our cache to see if it is still viable. It is not if
   * any of the files we loaded classes from no longer exist, or if any of the
   * files have been updated since we loaded the cache.
   * 
   * @return true if contents of cache are no longer viable.
   */
  public synchronized boolean shouldReload() {
    boolean shouldReload = false;

    // Every class in the cache is checked; one stale or missing origin is enough to make the whole
    // loader non-viable.
    Enumeration elements = i_cache.elements();
    while (elements.hasMoreElements()) {
      ClassCacheEntry cce = (ClassCacheEntry) elements.nextElement();
      // System entries have a null origin and must be skipped before origin is dereferenced.
      if (cce.isSystemClass())
        continue;

      long current = cce.origin.lastModified();
      // A result of 0 from File.lastModified is how a vanished origin shows up.
      if (0 == current) {
        trace(cce.origin.toString() + " no longer exists, should reload");
        shouldReload = true;
        break;
      } else if (current > cce.lastModified) {
        trace(cce.origin.toString() + " is new, should reload");
        shouldReload = true;
        break;
      }

    }
    return shouldReload;
  }

  /**
   * Builds a new loader over the already culled classpath with an empty cache. Classes then load
   * afresh, and the new classes are distinct from those this loader defined. The classpath is
   * checked again in init.
   */
  public ServletClassLoader reinstantiate() {
    File[] cp = new File[i_classpath.size()];
    i_classpath.copyInto(cp);
    return new ServletClassLoader(cp);
  }

  /***
   * Used for trace purposes to identify a particular instance of this class.
   */
  private int i_generation;
  private static int c_generationCounter = 0;

  /***
   * Data structure for single cache entry.
   */
  private static class ClassCacheEntry {
    /**
     * The class object to hand back on a cache hit.
     */
    Class loadedClass;
    /**
     * The origin's timestamp, taken when the class was defined.
     */
    long lastModified;
    /**
     * The .class file or archive the bytes came from, or null for a class supplied by the system.
     */
    File origin;

    /**
     * loadSystemClass stores a null origin, and this test is how the reload checks recognise such
     * entries.
     */
    public boolean isSystemClass() {
      return null == origin;
    }
  }

  /***
   * Logging utilities.
   */
  private void trace(String aMessage) {
    // Class loader tracing is used for reload decisions; debugTrace uses verbose class loader
    // tracing for per-lookup detail.
    Domino.trace("msg.class_loader", Integer.toString(i_generation), aMessage,
        Domino.CLASSLOADER);
  }

  private void debugTrace(String aMessage) {
    Domino.trace("msg.class_loader", Integer.toString(i_generation), aMessage,
        Domino.CLASSLOADER_VERBOSE);
  }

  /***
   * Get a Class instance for the given class name, consulting the cache, the
   * system and then the classpath of this class loader.
   */
  protected synchronized Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException {

    // Lookup order is cache, then the system loader, then the classpath in order, then the system
    // loader once more.
    Class loadedClass = null;
    debugTrace("Asked to load " + name);
    // A hit returns system classes and locally defined classes alike, so a name loaded once keeps
    // the same Class for the life of this loader.
    ClassCacheEntry cce = (ClassCacheEntry) i_cache.get(name);
    if (null != cce) {
      loadedClass = cce.loadedClass;
      debugTrace("Loaded class " + name + " from cache.");
      if (resolve)
        resolveClass(loadedClass);

      return loadedClass;
    }

    // Some packages may only be loaded by the system. If this class
    // belongs to one of them, ask the system to load it.
    if (!securityAllowsClass(name)) {
      debugTrace(name + " must be loaded by system");
      // Packages refused by securityAllowsClass never reach defineClass. If the system cannot find
      // the class either, ClassNotFoundException propagates to the caller.
      return loadSystemClass(name, resolve);
    }

    // Always try to load from system first.
    try {
      // findSystemClass signals a miss by throwing, so the catch below is the usual route to the
      // classpath search.
      loadedClass = loadSystemClass(name, resolve);
      if (null != loadedClass) {
        if (resolve)
          resolveClass(loadedClass);
        return loadedClass;
      }
      // Couldn't find the class. No problem, we'll search classpath.
    } catch (Exception ex) {
      // Couldn't find class. No problem, we'll search classpath.
    }

    Enumeration elements = i_classpath.elements();
    byte[] classBytes = null;
    // One entry serves the whole search; the helpers set its origin only when they find the class.
    ClassCacheEntry entry = new ClassCacheEntry();
    while (elements.hasMoreElements()) {
      File file = (File) elements.nextElement();
      try {
        if (file.isDirectory())
          classBytes = loadClassFromDirectory(file, name, entry);
        else
          classBytes = loadClassFromZipfile(file, name, entry);
      } catch (IOException ioe) {
        // An unreadable directory or archive is traced and skipped, and the search moves on to the
        // next classpath entry.
        Domino.trace(ioe);
        classBytes = null;
      }

      if (null != classBytes) {
        if (file.isFile())
          debugTrace("Loaded class " + name + " from zip file " + file.getName());
        else
          debugTrace("Loaded class " + name + " from directory "
              + file.getName());
        // The first classpath entry holding the class wins, so earlier entries shadow later ones.
        loadedClass = defineClass(name, classBytes, 0, classBytes.length);
        debugTrace("Defined class " + name);

        entry.loadedClass = loadedClass;
        // Reading the timestamp after the bytes are loaded gives shouldReload the baseline it
        // compares against.
        entry.lastModified = entry.origin.lastModified();
        i_cache.put(name, entry);

        // Resolve if desired.
        if (resolve) {
          resolveClass(loadedClass);
          debugTrace("Resolved class " + name);
        }

        return loadedClass;
      }
    }

    // If we made it here, then we couldn't find the class. If resolve
    // is true, then we'll need to resolve the system class if we
    // can find it.
    debugTrace(name + " not found in classpath");
    // Nothing on the classpath matched, so a ClassNotFoundException from the system loader becomes
    // the final result.
    return loadSystemClass(name, resolve);

  }

  /***
   * Loads the named class using the system class loader. Updates internal cache
   * of loaded classes.
   */
  private Class loadSystemClass(String name, boolean resolve)
      throws NoClassDefFoundError, ClassNotFoundException {
    Class loadedClass = findSystemClass(name);
    ClassCacheEntry entry = new ClassCacheEntry();
    entry.origin = null;
    entry.loadedClass = loadedClass;
    // Long.MAX_VALUE means no file timestamp can appear newer than a system entry, and origin is
    // left null.
    entry.lastModified = Long.MAX_VALUE;
    i_cache.put(name, entry);
    debugTrace("Loaded class " + name + " from system.");
    if (resolve)
      resolveClass(loadedClass);

    return loadedClass;
  }

  /***
   * Consults the system context and determines whether or not its OK for this
   * class loader to load the desired class.
   */
  private boolean securityAllowsClass(String name) {
    try {
      SecurityManager sm = System.getSecurityManager();
      if (null == sm)
        return true;

      // Extract package name.
      int lastdot = name.lastIndexOf('.');
      // For "com.acme.Foo" this gives "com.acme"; a class in the default package gives "".
      String packageName = (lastdot > -1) ? name.substring(0, lastdot) : "";
      debugTrace("Checking package name " + packageName);
      // When a security manager is present, java. and sun. packages are always left to the system
      // loader, whatever the manager itself would allow.
      if (packageName.startsWith("java.") || packageName.startsWith("sun."))
        throw new SecurityException();

      // Throws SecurityException if the manager forbids defining classes in this package, which
      // the catch turns into false.
      sm.checkPackageDefinition(packageName);
    } catch (SecurityException secex) {
      return false;
    }
    return true;
  }

  private byte[] loadClassFromDirectory(File root, String name,
      ClassCacheEntry entry) throws IOException {

    // "com.acme.Foo" becomes "com/acme/Foo.class" on a platform that uses '/' as its separator.
    String filename = name.replace('.', File.separatorChar) + ".class";
    // Leading characters that cannot begin a Java identifier are dropped from the file name before
    // the lookup.
    if (!Character.isJavaIdentifierStart(filename.charAt(0))) {
      int offset = 1;
      while (!Character.isJavaIdentifierStart(filename.charAt(offset)))
        offset++;
      filename = filename.substring(offset);
    }

    File file = new File(root, filename);
    if (file.exists()) {
      // The origin is the .class file itself, so only touching that file marks this class stale.
      entry.origin = file;
      InputStream in = new FileInputStream(file);
      try {
        // The buffer is sized from the file length.
        return loadBytesFromStream(in, (int) file.length());
      } finally {
        in.close();
      }
    }
    return null;
  }

  private byte[] loadClassFromZipfile(File file, String name,
      ClassCacheEntry entry) throws IOException {

    // Zip entry names always use '/', whatever the platform separator is.
    String zipName = name.replace('.', '/') + ".class";
    ZipFile zipfile = new ZipFile(file);
    try {
      ZipEntry ze = zipfile.getEntry(zipName);
      if (null == ze)
        return null;

      // The origin is the whole archive, so updating the jar marks every class loaded from it as
      // stale.
      entry.origin = file;
      return loadBytesFromStream(zipfile.getInputStream(ze), (int) ze.getSize());
    } finally {
      // The archive is closed only after loadBytesFromStream has read the entry in full.
      zipfile.close();
    }
  }

  private byte[] loadBytesFromStream(InputStream in, int size)
      throws IOException {
    int remaining = size;
    int current = 0;
    byte[] buf = new byte[size];
    // A single read may return fewer bytes than asked for, so the loop continues from size -
    // remaining. For example, with size 1000 a read of 600 then a read of 400 fills the buffer.
    // End of stream also ends the loop.
    while (remaining > 0 && (current = in.read(buf, size - remaining, remaining)) != -1)
      remaining -= current;

    return buf;
  }

  /**
   * Returns the named resource from the system class loader, then tries this
   * class loader
   */
  public InputStream getResourceAsStream(String resname) {
    // Resources from the system take precedence over those on this loader's classpath.
    InputStream is = getSystemResourceAsStream(resname);
    if (null == is) {
      Enumeration elements = i_classpath.elements();
      while (elements.hasMoreElements()) {
        File file = (File) elements.nextElement();
        // Classpath entries are searched in order, and the first stream found is returned; the
        // result is null if none has the resource.
        if (file.isDirectory())
          is = loadResourceFromDirectory(file, resname);
        else
          is = loadResourceFromZipfile(file, resname);

        if (null != is)
          break;
      }
    } else
      debugTrace("Loaded resource " + resname + " from system.");
    return is;
  }

  /***
   * Load resource from directory.
   * 
   * @returns InputStream from which resource data may be read.
   */
  private InputStream loadResourceFromDirectory(File root, String name) {
    // Resource names use '/', which is mapped to the platform separator before the file is looked
    // up under root.
    String filename = name.replace('/', File.separatorChar);
    File file = new File(root, filename);

    if (file.exists()) {
      try {
        debugTrace("Loaded resource " + name + " from directory"
            + root.getName());
        // The caller owns the returned stream and must close it.
        return new FileInputStream(file);
      } catch (FileNotFoundException fileNotFoundException) {
        Domino.trace(fileNotFoundException);
        return null;
      }
    }
    return null;
  }

  /***
   * Load resource from inside zip file.
   * 
   * @returns InputStream from which resource data may be read.
   */
  private InputStream loadResourceFromZipfile(File file, String name) {
    try {
      ZipFile zipfile = new ZipFile(file);
      try {
        ZipEntry ze = zipfile.getEntry(name);
        if (null == ze)
          return null;

        debugTrace("Loaded resource " + name + " from zip file" + file.getName());
        // The entry is read in full, so that the archive can be closed.
        return new ByteArrayInputStream(loadBytesFromStream(zipfile.getInputStream(ze), (int) ze.getSize()));
      } finally {
        zipfile.close();
      }
    } catch (IOException e) {
      Domino.trace(e);
    }
    return null;
  }

  public URL getResource(String name) {
    // As with streams, a system resource wins over the classpath.
    URL url = getSystemResource(name);
    if (null != url) {
      debugTrace("Loaded resource " + name + " from system.");
      return url;
    }

    Enumeration elements = i_classpath.elements();
    while (elements.hasMoreElements()) {
      File file = (File) elements.nextElement();
      // Only directory entries are searched here; jar and zip entries on the classpath are passed
      // over.
      if (file.isDirectory()) {
        String filename = name.replace('/', File.separatorChar);
        File resource = new File(file, filename);
        if (resource.exists()) {
          debugTrace("Loaded resource " + name + " from directory "
              + file.getName());
          try {
            return new URL("file://" + resource.getAbsolutePath());
          } catch (MalformedURLException e) {
            Domino.trace(e);
          }
          // A name that exists but cannot form a URL ends the search with null instead of trying
          // later entries.
          return null;
        }
      }
    }
    return null;
  }

  /*---------------------------------
   * I N S T A N C E    V A R I A B L E S 
   *---------------------------------*/
  /**
   * Lookup table for our internally loaded classes.
   */
  private Hashtable i_cache;
  /**
   * Holds the culled, ordered search list. It is written only by init.
   */
  private Vector i_classpath;
}
