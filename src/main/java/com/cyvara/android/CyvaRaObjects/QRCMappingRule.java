/*
 * Holds one QR pattern and its URL template. A pattern may contain {name} placeholders, and the
 * text they match is substituted into the template. An empty result means no match.
 */
package com.cyvara.android.CyvaRaObjects;

public class QRCMappingRule {
  
  private String mQrcPattern = "";
  private String mUrlTemplate = "";
  
  public QRCMappingRule(String pattern, String url) {
    mQrcPattern = pattern;
    mUrlTemplate = url;
  }
  
  public String matchQrcString(String stringToMatch) {
    return matchString(stringToMatch, mQrcPattern, mUrlTemplate);
  }
  
  /**
   * Matches recursively. The literal prefix before "{" must match, and the placeholder captures
   * text up to the first occurrence of the character that follows "}"; the rest is then matched
   * again. Example: pattern "A{id}-B", template "item/{id}", input "A42-B". The prefix "A"
   * matches, and "-" is found at index 2 of "42-B", so the url becomes "item/42". Then "-B" is
   * matched exactly against "-B", which returns "item/42".
   */
  public static String matchString(String matchString, String pattern, String urlTemplate) {
    String urlString = "";

    if (pattern.contains("{") == false) {
      urlString = (matchString.equals(pattern)) ? urlTemplate : urlString;
    }
    else {
      String url = urlTemplate;
      
      int variable_start = pattern.indexOf("{");
      
      if ( (matchString.length() < variable_start+1) || 
           (pattern.substring(0, variable_start).equals(matchString.substring(0, variable_start)) == false) ) {
        return urlString;
      }
      
      int variable_end = pattern.indexOf("}");
      
      String variable = pattern.substring(variable_start, variable_end+1);
      String patternRemainder = pattern.substring(variable_end+1);
      String matchStringRemainder = matchString.substring(variable_start);
      
      // A placeholder at the end of the pattern captures all remaining input.
      if (patternRemainder.length() == 0) {
          String value = matchStringRemainder;
          urlString = url.replace(variable, value);
      }
      else {
          String patternRemainder_nextLetter = patternRemainder.substring(0, 1);
          int index_of_next_letter = matchStringRemainder.indexOf(patternRemainder_nextLetter);

          // If we fail to find a match for the letter, return
          if (index_of_next_letter == -1) { return urlString; }
          
          String value = matchStringRemainder.substring(0, index_of_next_letter);
          // replace substitutes every occurrence of the placeholder in the template.
          url = url.replace(variable, value);
          matchStringRemainder = matchStringRemainder.substring(index_of_next_letter);

          urlString = matchString(matchStringRemainder, patternRemainder, url);
      }
    }
    
    return urlString;
  }
	
  public boolean hasVariables() {
		return mQrcPattern.contains("{");
	}
	
	
}
