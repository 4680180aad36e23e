package com.pelnovia.apps.md.controller.olb.ofx;

// Maps OFX status codes to a severity level and to a human-readable status message.
public class OFXInfo151 extends OFXInfo {


  /**
   * Maps an OFX status code to 0, 1 or 2, and never returns anything outside that range.
   */
  @Override
  public final int getStatusSeverity(int code) {

    switch (code) {
      // These codes return 0. That includes 15000, whose message still asks for a USERPASS change,
      // and 13000.
      case 0:
      case 1:
      case 10000:
      case 13000:
      case 15000:
        return 0;

      // The investment "download not supported" codes 12250 to 12254 are the only ones that return
      // 1.
      case 12250:
      case 12251:
      case 12252:
      case 12253:
      case 12254:
        return 1;

      // Code 2013 is absent here and in getStatusMessage. It still gets 2 from the fallback, and
      // its message reads "Unknown error".
      case 2000:
      case 2001:
      case 2002:
      case 2003:
      case 2004:
      case 2005:
      case 2006:
      case 2007:
      case 2008:
      case 2009:
      case 2010:
      case 2011:
      case 2012:
      case 2014:
      case 2015:
      case 2016:
      case 2017:
      case 2018:
      case 2019:
      case 2020:
      case 2021:
      case 2022:
      case 2023:
      case 2024:
      case 2025:
      case 2026:
      case 10500:
      case 10501:
      case 10502:
      case 10503:
      case 10504:
      case 10505:
      case 10506:
      case 10507:
      case 10508:
      case 10509:
      case 10510:
      case 10511:
      case 10512:
      case 10513:
      case 10514:
      case 10515:
      case 10516:
      case 10517:
      case 10518:
      case 10519:
      case 10520:
      case 10600:
      case 12500:
      case 13500:
      case 13501:
      case 13502:
      case 13503:
      case 15500:
      case 15501:
      case 15502:
      case 15503:
      case 15504:
      case 15505:
      case 16500:
      case 16501:
      case 16502:
      case 16503:
        return 2;
    }


    // Any code without a case, such as 2013 or a negative value, gets 2 here. A new code therefore
    // needs its own case only if it should return 0 or 1.
    return 2;
  }


  /**
   * Returns a fixed English text for a status code. Every listed text ends in one space, and 2024
   * and 15505 end in two. The fallback "Unknown error" has no trailing space, so callers that join
   * strings will see different spacing.
   */
  @Override
  public final String getStatusMessage(int code) {

    switch (code) {
      case 0:
        return "OK ";

      case 1:
        return "Client is up-to-date ";

      case 2000:
        return "General error ";

      case 2001:
        return "Invalid account ";

      case 2002:
        return "General account error ";

      case 2003:
        return "Account not found ";

      case 2004:
        return "Account closed ";

      case 2005:
        return "Account not authorized ";

      case 2006:
        return "Source account not found ";

      case 2007:
        return "Source account closed ";

      case 2008:
        return "Source account not authorized ";

      case 2009:
        return "Destination account not found ";

      case 2010:
        return "Destination account closed ";

      case 2011:
        return "Destination account not authorized ";

      case 2012:
        return "Invalid amount ";

      case 2014:
        return "Date too soon ";

      case 2015:
        return "Date too far in future ";

      case 2016:
        return "Already committed ";

      case 2017:
        return "Already canceled ";

      case 2018:
        return "Unknown server ID ";

      case 2019:
        return "Duplicate request ";

      case 2020:
        return "Invalid date ";

      case 2021:
        return "Unsupported version ";

      case 2022:
        return "Invalid TAN ";

      case 2023:
        return "Unknown FITID ";

      case 2024:
        return "Message set version not supported  ";

      case 2025:
        return "Branch ID missing ";

      case 2026:
        return "Bank name doesn't match bank ID ";

      case 10000:
        return "Stop check in process ";

      case 10500:
        return "Too many checks to process ";

      case 10501:
        return "Invalid payee ";

      case 10502:
        return "Invalid payee address ";

      case 10503:
        return "Invalid payee account number ";

      case 10504:
        return "Insufficient funds ";

      case 10505:
        return "Cannot modify element ";

      case 10506:
        return "Cannot modify source account ";

      case 10507:
        return "Cannot modify destination account ";

      case 10508:
        return "Invalid frequency ";

      case 10509:
        return "Model already canceled ";

      case 10510:
        return "Invalid payee ID ";

      case 10511:
        return "Invalid payee city ";

      case 10512:
        return "Invalid payee state ";

      case 10513:
        return "Invalid payee postal code ";

      case 10514:
        return "Bank payment already processed ";

      case 10515:
        return "Payee not modifiable by client ";

      case 10516:
        return "Wire beneficiary invalid ";

      case 10517:
        return "Invalid payee name ";

      case 10518:
        return "Unknown model ID ";

      case 10519:
        return "Invalid payee list ID ";

      case 10520:
        return "Payment type not supported ";

      case 10600:
        return "Unknown table type ";

      case 12250:
        return "Investment transaction download not supported ";

      case 12251:
        return "Investment position download not supported ";

      case 12252:
        return "Investment positions for specified date not available ";

      case 12253:
        return "Investment open order download not supported ";

      case 12254:
        return "Investment balances download not supported ";

      case 12500:
        return "One or more securities not found ";

      case 13000:
        return "User ID & password will be sent out-of-band ";

      case 13500:
        return "Unable to enroll user ";

      case 13501:
        return "User already enrolled ";

      case 13502:
        return "Invalid service ";

      case 13503:
        return "Cannot change user information ";

      case 15000:
        return "Must change USERPASS ";

      case 15500:
        return "Signon (for example, user ID or password) invalid ";

      case 15501:
        return "Customer account already in use ";

      case 15502:
        return "USERPASS lockout ";

      case 15503:
        return "Could not change USERPASS ";

      case 15504:
        return "Could not provide random data ";

      case 15505:
        return "Country system not supported  ";

      case 16500:
        return "HTML not allowed ";

      case 16501:
        return "Unknown mail To: ";

      case 16502:
        return "Invalid URL ";

      case 16503:
        return "Unable to get URL ";
    }


    // Reached for any code without a case, including 2013, so this method never returns null.
    return "Unknown error";
  }

}
