/*
 * Wraps a caught exception as a checked exception that can also carry a numeric response code and
 * an error type, with each longer constructor chaining to the shorter one before setting its extra
 * field.
 */
package com.dalrilio.viz.network;

import com.dalrilio.viz.network.NetworkServiceResponse.NetworkServiceErrorType;

public class NetworkServiceException extends Exception {
  
  ////////////////////// GENERATED CONSTANTS //////////////////////
  
  private static final long serialVersionUID = 1L;

  ////////////////////// VARIABLES //////////////////////
  
  public int responseCode;
  /**
   * Left null by the two shorter constructors, just as responseCode stays 0 when only the
   * exception is given.
   */
  public NetworkServiceErrorType errorType;
  
  ////////////////////// CONSTRUCTORS //////////////////////
  
  public NetworkServiceException(Exception e) {
    super(e);
  }
  
  public NetworkServiceException(Exception e, int responseCode) {
    this(e);
    this.responseCode = responseCode;
  }
  
  public NetworkServiceException(Exception e, int responseCode, NetworkServiceErrorType errorType) {
    this(e, responseCode);
    this.errorType = errorType;
  }
  
}
