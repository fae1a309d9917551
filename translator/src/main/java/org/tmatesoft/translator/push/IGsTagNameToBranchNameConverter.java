package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.GsAssert;

public interface IGsTagNameToBranchNameConverter {

  /**
   * Empty names fail the assertion. A name of only digits and dots becomes the text up to and
   * including its last dot plus "x". Any other character, no dot, or only a leading dot leaves it
   * unchanged.
   */
  IGsTagNameToBranchNameConverter DEFAULT = new IGsTagNameToBranchNameConverter() {
    @Override
    public String convertToBranchName(String tagName) {
      GsAssert.assertTrue(tagName.length() > 0);
      boolean isVersion = true;
      int dotIdx = -1;
      for (int i = 0; i < tagName.length(); i++) {
        final char ch = tagName.charAt(i);
        if (!Character.isDigit(ch) && ch != '.') {
          isVersion = false;
          break;
        } else {
          if (ch == '.') {
            dotIdx = i;
          }
        }
      }

      // dotIdx ends as the position of the last dot; zero means the name starts with its only dot.
      if (isVersion && dotIdx > 0) {
        return tagName.substring(0, dotIdx + 1) + "x";
      }
      return tagName;
    }

  };

  String convertToBranchName(String tagName);

}
