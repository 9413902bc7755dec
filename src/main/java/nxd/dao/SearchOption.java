/*
 * Collects column conditions as SQL text fragments and joins them into one where expression. Each
 * addKw call escapes the column and the value, then turns the value into a quoted literal with any
 * % wildcards the operator needs, and appends it. toSql renders every entry in insertion order,
 * joined by one and/or connector. All values are written into the SQL as quoted strings, including
 * numbers and booleans.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import dbutil.lib.StringUtils;

class SearchOption {

  // 검색 연산자
  public static final int EQUAL = 1;
  public static final int LIKE = 2;
  public static final int PRE_LIKE = 3; // '%값' 형태로 검색
  public static final int POST_LIKE = 4; // '값%' 형태로 검색

  public static final int GT = 5;
  public static final int GE = 6;
  public static final int LT = 7;
  public static final int LE = 8;
  
  /**
   * Connector choices for toSql. Any value other than AND produces or.
   */
  public static final int AND = 11;
  public static final int OR = 12;
  
  public List<SearchKeyword> kwList = null; 
  
  public SearchOption() {
    kwList = new ArrayList<>();
  }
  
  public int size() {
    return kwList.size();
  }
  
  public void addKw(String col, String val, int op) {
    // An empty column or value adds nothing, so optional filters can be passed without checking
    // them first.
    if(StringUtils.isEmpty(col) || StringUtils.isEmpty(val)) return;
    
    col = StringUtils.escapeSql(col);
    val = StringUtils.escapeSql(val);
    
    // [값] 형태는 정확히 일치하는 값으로 검색
    if(isBracketed(val)) {
      // Brackets override the requested operator. "[abc]" given with LIKE becomes column = 'abc'
      // instead of like '%abc%'.
      val = val.replaceAll("^\\[|\\]$", "");
      op = EQUAL;
    }
    
    String param = "";
    // LIKE wraps both sides, so "abc" becomes '%abc%'. Comparison operators such as GT only quote
    // the value.
    if(op == LIKE) { 
      param = "'%" + val + "%'";
    } else if(op == PRE_LIKE) {
      param = "'%" + val + "'";
    } else if(op == POST_LIKE) {
      param = "'" + val + "%'";
    } else {
      param = "'" + val + "'";
    }
    
    SearchKeyword keyword = new SearchKeyword();
    keyword.column = col;
    keyword.param = param;
    keyword.operator = op;
    kwList.add(keyword);
  }
  
  public void addKw(String col, boolean bool) {
    if(bool) {
      // Booleans become the quoted strings 'TRUE' and 'FALSE'.
      addKw(col, "TRUE", EQUAL);
    } else {
      addKw(col, "FALSE", EQUAL);
    }
  }

  public void addKw(String col, int val) {
    // Numbers go through the string path, so addKw("block_flag", 1) yields block_flag = '1'.
    addKw(col, val + "", EQUAL);
  }
  
  public void addKw(String col, long val) {
    addKw(col, val + "", EQUAL);
  }
  
  private boolean isBracketed(String s) {
    if(s.startsWith("[") && s.endsWith("]")) {
      return true;
    }
    
    return false;
  }
  
  /**
   * connector : SearchOption.AND / OR
   * 
   * @param connector
   *          AND / OR
   */
  public String toSql(int connector) {
    StringBuilder sb = new StringBuilder();
    
    int cnt = 0;
    for(SearchKeyword row : kwList) {
      // The connector is placed before every entry except the first.
      if(cnt > 0) {
        if(connector == SearchOption.AND) {
          sb.append(" and ");
        } else {
          sb.append(" or ");
        }
      }
      
      sb.append(row.column);
      if(row.operator == EQUAL) {
        sb.append(" = ");
      } else if(row.operator == LIKE) {
        sb.append(" like ");
      } else if(row.operator == PRE_LIKE) {
        sb.append(" like ");
      } else if(row.operator == POST_LIKE) {
        sb.append(" like ");
      } else if(row.operator == GT) {
        sb.append(" > ");
      } else if(row.operator == GE) {
        sb.append(" >= ");
      } else if(row.operator == LT) {
        sb.append(" < ");
      } else if(row.operator == LE) {
        sb.append(" <= ");
      }
      sb.append(row.param);

      cnt++;
    }
    
    // An empty list gives an empty string, which callers test for.
    return sb.toString().trim();
  }
  
  private class SearchKeyword {
    public String column;
    public String param;
    public int operator;
  }
  
}
