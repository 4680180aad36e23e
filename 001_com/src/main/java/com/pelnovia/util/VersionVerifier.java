package com.pelnovia.util;

import java.net.URLEncoder;

/**
 * Verify that we are running the current version.
 *
 */

public class VersionVerifier implements Runnable{

   String[] newFeatures = new String[0];
   double newVersion = 0.0;
   double thisVersion = 0.0;
   String message = "";

   private String hostname;
   private String productName;

   private VersionVerifierCallback callback;
   
   HTTPCommunicator httpCommunicator;

   /**
    * Constructs a <code>VersionVerifier</code>.
    * 
    * @param httpCommunicator Communicator used to fetch the version file.
    * @param aHostname Host serving the version file.
    * @param anApplicationName Name of the application to check.  
    * @param aCallback The object to contact when the result has been retrieved.  
    * @param currentVersion The current application version to check against.
    */
   public VersionVerifier(HTTPCommunicator httpCommunicator, String aHostname,
                          String anApplicationName, 
                          VersionVerifierCallback aCallback, double currentVersion){
      this.httpCommunicator = httpCommunicator;
      hostname = aHostname;
      thisVersion = currentVersion;
      productName = anApplicationName;
      callback = aCallback;
   }

   /**
    * Fetches the version info and reports the result to the callback.
    */
   public void run(){
      // fetch version info
      try {
         // Fetches /synch/<encoded name>/version.dct on port 80. This local message hides the
         // field of the same name.
         String message = httpCommunicator.getPageForRef(hostname, 80, "/synch/" + URLEncoder.encode(productName) + "/version.dct");
         StreamTable messageTable = new StreamTable();
         messageTable.readFrom(message);
         // A missing or non-numeric current_version throws and is reported through
         // errorCheckingVersion.
         newVersion = (new Double((String) messageTable.get("current_version"))).doubleValue();
         // Equal versions count as current; only a strictly greater remote version reports an old
         // version.
         if(newVersion <= thisVersion ){
            callback.userHasCurrentVersion();
         }
         else{
            message = (String) messageTable.get("message");
            String description = (String) messageTable.get("version_description");
            // A missing new_features entry gives a NullPointerException, reported as an error like
            // any other failure.
            StreamVector vect = (StreamVector) messageTable.get("new_features");
            newFeatures = new String[vect.size()];
            for (int idx=0; idx < newFeatures.length; idx++) {
               newFeatures[idx] = (String) vect.elementAt(idx);
            }
            callback.userHasOldVersion(message, description, newFeatures);
         }
      } catch (Exception e) {
         callback.errorCheckingVersion(e.toString()); 
      }      
   }
}
