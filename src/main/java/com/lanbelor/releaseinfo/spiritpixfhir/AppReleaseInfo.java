/*
 * Holds fixed release metadata in static fields and returns each through a matching instance
 * getter that reads the static field. main shows the data through JReleaseInfoViewer, as text when
 * the first argument is -t and with showInfo otherwise.
 */
package com.lanbelor.releaseinfo.spiritpixfhir;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

   /**
    * getBuildDate returns this same shared mutable Date on every call, so a caller that changes it
    * alters what later calls return.
    */
   private static Date buildDate = new Date(1740495086042L);
  
  public Date getBuildDate() {
    return AppReleaseInfo.buildDate;
  }
  
   private static String project = "SpiritPIXFhir";
  
  public String getProject() {
    return AppReleaseInfo.project;
  }
  
   /**
    * Kept apart from buildDate; nothing in this class checks that the two agree.
    */
   private static String buildTimeStamp = "2025-02-25T14:51:16Z";
  
  public String getBuildTimeStamp() {
    return AppReleaseInfo.buildTimeStamp;
  }
  
   private static String copyright = "Example Software Inc.";
  
  public String getCopyright() {
    return AppReleaseInfo.copyright;
  }
  
   private static String mail = "office@vendor.example";
  
  public String getMail() {
    return AppReleaseInfo.mail;
  }
  
   private static String version = "6.0.0";
  
  public String getVersion() {
    return AppReleaseInfo.version;
  }
  
   private static String company = "Example Software Inc.";
  
  public String getCompany() {
    return AppReleaseInfo.company;
  }
  
   private static String buildHost = "build-host.example 203.0.113.187";
  
  public String getBuildHost() {
    return AppReleaseInfo.buildHost;
  }
  
   /**
    * The build number is stored as a String, so callers must parse it to compare it numerically.
    */
   private static String buildNumber = "191";
  
  public String getBuildNumber() {
    return AppReleaseInfo.buildNumber;
  }
  
   private static String home = "http://www.vendor.example";
  
  public String getHome() {
    return AppReleaseInfo.home;
  }
  
  public static void main(String[] args) throws Exception {
    // Checking the length first avoids an ArrayIndexOutOfBoundsException when no argument is
    // given; only the first argument is read, and any value other than -t falls through to
    // showInfo.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
  
}
