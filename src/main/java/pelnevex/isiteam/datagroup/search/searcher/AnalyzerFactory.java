package pelnevex.isiteam.datagroup.search.searcher;

import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * IK分词器, max word length mode, which the IK build calls smart mode.
 */
public class AnalyzerFactory {

	private static IKAnalyzer instanceMax = new IKAnalyzer(true);

	public static IKAnalyzer getInstanceMax() {
		return instanceMax;
	}
}
