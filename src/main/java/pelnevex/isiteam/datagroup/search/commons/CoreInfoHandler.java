/*
 * Fetches one status page over HTTP and parses its body as a JSON array of Status objects. HTTP
 * errors, I/O errors and JSON syntax errors are printed and produce an empty list rather than an
 * exception.
 */
package pelnevex.isiteam.datagroup.search.commons;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class CoreInfoHandler {
	public synchronized List<Status> getStatus(String uri) {
		HttpClientParams params = new HttpClientParams();
		params.setContentCharset("utf-8");
		HttpClient client = new HttpClient(params);
		HttpMethod method = new GetMethod(uri);
		String responseBodyAsString = null;
		BufferedReader bufferedReader = null;
		// Lines are joined without separators, which the JSON parse does not need.
		StringBuffer sb = new StringBuffer();
		try {
			// A non-2xx status does not throw here; the body is read either way.
			client.executeMethod(method);
			bufferedReader = new BufferedReader(new InputStreamReader(
					method.getResponseBodyAsStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			responseBodyAsString = sb.toString();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
			// closeIdleConnections(0L) closes every idle connection of this client's manager; each
			// call builds its own client, so nothing is reused between calls.
			client.getHttpConnectionManager().closeIdleConnections(0L);
		}

		if (responseBodyAsString == null || "".equals(responseBodyAsString)) {
			return new ArrayList<Status>(0);
		}

		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds Status
		// objects by matching JSON keys to Status field names.
		Type type = new TypeToken<List<Status>>() {
		}.getType();
		Gson gson = new Gson();
		List<Status> statusList = null;
		try {
			statusList = gson.fromJson(responseBodyAsString, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		// Gson returns null for a body of "null"; mapping that to an empty list lets callers
		// iterate without a null check.
		return statusList == null ? new ArrayList<Status>(0) : statusList;
	}

	public static void main(String[] args) {
		CoreInfoHandler handler = new CoreInfoHandler();
		List<Status> status = handler.getStatus("http://localhost:83/bjga-search/commons/solrinfo.jsp");
		System.out.println(status.toString());
	}
}
