/*
 * Gives a servlet its init parameters and context during initialization, read straight from the
 * objects passed to the constructor. The parameter table is kept by reference, so later changes to
 * that table show through getInitParameter. destroy drops both references, after which every
 * getter returns null.
 */
package lotus.domino.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**************************************************************************
A servlet configuration object used by a servlet container used to pass information to a servlet during initialization
 **************************************************************************/

public class DominoServletConfig implements ServletConfig
{
private ServletContext    i_context;
private Hashtable         i_params;
private String            i_name;

/**
 * servletAttrs may be null; both parameter getters then return null. name is the servlet's alias.
 */
public DominoServletConfig (ServletContext ctx, Hashtable servletAttrs, String name)
{
i_context = ctx;
i_params = servletAttrs;
i_name = name;
} 
/****************************************************************************
Called by the servlet container to indicate to a servlet that the servlet is being taken out of service.
*****************************************************************************/
public void destroy()
{
  i_context = null;
  i_params = null;
}
/***************************************************************************
Returns a reference to the ServletContext in which the caller is executing. 
 ***************************************************************************/
public ServletContext getServletContext()
{
 	return i_context;
}
/****************************************************************************
Returns the name of this servlet instance, its alias.
@return the servlet's alias
*****************************************************************************/
public String getServletName()
{
  return i_name;
}
/****************************************************************************
Returns a String containing the value of the named initialization parameter, or null if the parameter does not exist.
@param name The name of the initialization parameter
@return a String containing the value of the named initialization parameter, or null if the parameter does not exist.
*****************************************************************************/
 public String getInitParameter (String name)
{
  // The cast requires every value in the table to be a String.
  if (i_params != null)
  return  (String)i_params.get(name);
  else return null;
}
/****************************************************************************
Returns a Enumeration object of Strings containing the names of the servlet's initialization parameters.
@return a Enumeration object of Strings containing the names of the servlet's initialization parameters.
*****************************************************************************/
 public Enumeration getInitParameterNames()
 {
  // Returns null rather than an empty enumeration when no table is held, so callers must check for
  // null before iterating.
  if(i_params != null) 
  return i_params.keys();
  else return null;
 }
}
