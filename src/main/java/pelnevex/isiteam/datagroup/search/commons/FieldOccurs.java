/*
 * Each constant carries the prefix its clause gets in the query text: "+" for required, "-" for
 * excluded, nothing for optional.
 */
package pelnevex.isiteam.datagroup.search.commons;

/**
 * 查询子句的出现方式, 即Solr查询语法中子句前的符号
 */
public enum FieldOccurs {
	MUST("+"), SHOULD(""), MUST_NOT("-");

	private String symbolValue;

	private FieldOccurs(String symbolValue) {
		this.symbolValue = symbolValue;
	}

	public String getSymbolValue() {
		return symbolValue;
	}
}
