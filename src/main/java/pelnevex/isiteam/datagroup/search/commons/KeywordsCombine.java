/*
 * Chooses whether several keywords are joined by AND or by OR.
 */
package pelnevex.isiteam.datagroup.search.commons;

/**
 * 多关键词的逻辑组合方式
 */
public enum KeywordsCombine {
    AND, OR
}
