/*
 * Loads one servlets.properties, written to a temporary directory, into Domino's static settings,
 * then checks the lookup and parsing calls that read those settings. init and term bracket the
 * test because the settings are held in static state.
 */
package lotus.domino.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The mapping and parsing rules in Domino that every request rests on.
 */
public class DominoTest
{
   @Test
   public void mapsUrlsAndReadsServletSettings() throws Exception
   {
      File dir = Files.createTempDirectory("engine").toFile();
      // Alias a has a class, two extensions and two init arguments, alias e has an initArgs line
      // with nothing after =, and the startup list has two spaces between its names.
      Files.write(new File(dir, "servlets.properties").toPath(), ("servlet.a.code=AClass\n"
         + "servlet.a.extension=foo bar\nservlet.a.initArgs=k=v, flag\nservlet.e.initArgs=\n"
         + "servlets.startup=a  b\n").getBytes());
      Domino.init();
      Domino.loadServerProperties(dir.getPath());

      // The /servlet/ prefix matches in any case, and the alias is the segment after it.
      assertEquals("a", Domino.mapServletURI("/SERVLET/a/x"));
      // A class name that is not an alias maps to nothing, and neither does a name containing a
      // dot.
      assertNull(Domino.mapServletURI("/servlet/AClass"));
      assertNull(Domino.mapServletURI("/servlet/x.y"));
      // The extension setting is a space-separated list, so .bar maps to a even with more path
      // after the file.
      assertEquals("a", Domino.mapServletURI("/d/f.bar/more"));
      assertNull(Domino.mapServletURI("/d/f.txt"));
      assertNull(Domino.mapServletURI("/d/f"));
      // The servlet path ends after the alias or after the file with the extension, and a path
      // that maps nowhere comes back whole.
      assertEquals("/servlet/a", Domino.calcServletPath("/servlet/a/x"));
      assertEquals("/d/f.foo", Domino.calcServletPath("/d/f.foo/more"));
      assertEquals("/d/f.txt/x", Domino.calcServletPath("/d/f.txt/x"));

      // Dotted names are refused unless allowPackageNames is set, and even then names under javax.
      // and lotus.domino. stay refused.
      assertTrue(Domino.badServletName("a.b"));
      assertFalse(Domino.badServletName("ab"));
      Domino.allowPackageNames = true;
      assertFalse(Domino.badServletName("a.b"));
      assertTrue(Domino.badServletName("javax.x"));
      assertTrue(Domino.badServletName("lotus.domino.X"));
      Domino.allowPackageNames = false;

      assertEquals("AClass", Domino.getNameFromAlias("a"));
      assertEquals("z", Domino.getNameFromAlias("z"));
      Hashtable params = Domino.getInitParameters("a");
      assertEquals("v", params.get("k"));
      assertEquals("", params.get("flag"));
      assertEquals(2, params.size());
      // An alias with no initArgs line gives an empty table, but an initArgs line with nothing
      // after = gives null.
      assertTrue(Domino.getInitParameters("none").isEmpty());
      assertNull(Domino.getInitParameters("e"));
      assertArrayEquals(new String[] {"a", "b"}, Domino.getStartupList());

      // The charset value runs to the next semicolon, and a missing charset or a null Content-Type
      // gives the default.
      assertEquals("UTF-8", Domino.getCharEncodingFromContentType("text/html; charset=UTF-8; x=y", "d"));
      assertEquals("d", Domino.getCharEncodingFromContentType("text/html", "d"));
      assertEquals("d", Domino.getCharEncodingFromContentType(null, "d"));
      assertEquals("text/html", Domino.getMimeTypeFromContentType("text/html; charset=x", "d"));
      assertEquals("text/plain", Domino.getMimeTypeFromContentType("text/plain", "d"));
      assertEquals("d", Domino.getMimeTypeFromContentType(null, "d"));
      Domino.term();
   }
}
