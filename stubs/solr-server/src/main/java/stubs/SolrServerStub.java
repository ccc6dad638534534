// Stand-in for the search servers of the back end: real Solr 3.6 plus the commons pages it lacks.
package stubs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.google.gson.Gson;

/**
 * Stand-in for the search servers: the real Solr 3.6 (its SolrDispatchFilter) in an embedded
 * Jetty, plus the two pages under commons/ that Solr lacks and the library calls:
 * solrinfo.jsp (the cores of this server as JSON) and doAddCoreSilent.jsp (creates a core).
 * Arguments: port, context path (default /solr), Solr home (default ./solr).
 */
public class SolrServerStub extends SolrDispatchFilter {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String contextPath = args.length > 1 ? args[1] : "/solr";
		System.setProperty("solr.solr.home", args.length > 2 ? args[2] : "solr");

		final SolrServerStub solr = new SolrServerStub();
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(contextPath);
		context.addFilter(new FilterHolder(solr), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("text/plain;charset=utf-8");
				String page = req.getPathInfo();
				if ("/solrinfo.jsp".equals(page)) {
					resp.getWriter().print(solr.coreInfo());
				} else if ("/doAddCoreSilent.jsp".equals(page)) {
					resp.getWriter().print(solr.addCore(req.getParameter("corename"), req.getParameter("datapath")));
				} else {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		}), "/commons/*");

		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		server.join();
	}

	/** One entry a core, with the bytes of its index on disk. */
	String coreInfo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String name : cores.getCoreNames()) {
			SolrCore core = cores.getCore(name);
			try {
				File indexDir = new File(core.getIndexDir());
				long length = 0;
				File[] files = indexDir.listFiles();
				for (File file : files == null ? new File[0] : files) {
					length += file.length();
				}
				Map<String, Object> status = new LinkedHashMap<String, Object>();
				status.put("coreName", name.isEmpty() ? cores.getDefaultCoreName() : name);
				status.put("indexDir", indexDir.getAbsolutePath());
				status.put("lastUpdateTime", format.format(new Date(indexDir.lastModified())));
				status.put("fileLength", length);
				status.put("returnCode", "SUCCESS");
				list.add(status);
			} finally {
				core.close();
			}
		}
		return new Gson().toJson(list);
	}

	/** Creates and registers the core, its data under dataPath, and keeps it in solr.xml. */
	synchronized String addCore(String name, String dataPath) {
		if (name == null || name.isEmpty() || dataPath == null || dataPath.isEmpty()) {
			return "failed: corename and datapath are needed";
		}
		try {
			CoreDescriptor descriptor = new CoreDescriptor(cores, name, ".");
			descriptor.setDataDir(dataPath);
			cores.register(name, cores.create(descriptor), false);
			cores.persist();
			return "success";
		} catch (Exception e) {
			return "failed: " + e;
		}
	}
}
