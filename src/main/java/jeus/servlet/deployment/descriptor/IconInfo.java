/*
 * Holds a small and a large icon path. Both start as null, and the two-argument constructor sets
 * them through the setters, so either may be null.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class IconInfo implements Serializable {
  private String smallIcon = null;
  private String largeIcon = null;

  public IconInfo() {
  }

  public IconInfo(String _smallIcon, String _largeIcon) {
    setSmallIcon(_smallIcon);
    setLargeIcon(_largeIcon);
  }

  public void setSmallIcon(String _smallIcon) {
    smallIcon = _smallIcon;
  }

  public void setLargeIcon(String _largeIcon) {
    largeIcon = _largeIcon;
  }

  public String getSmallIcon() {
    return smallIcon;
  }

  public String getLargeIcon() {
    return largeIcon;
  }
}
