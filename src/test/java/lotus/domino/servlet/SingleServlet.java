package lotus.domino.servlet;

import javax.servlet.SingleThreadModel;

/**
 * The test servlet, one request at a time.
 */
public class SingleServlet extends TestServlet implements SingleThreadModel
{}
