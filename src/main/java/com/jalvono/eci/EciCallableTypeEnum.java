package com.jalvono.eci;

import com.jalvono.share.callable.CallableTypeEnum;

/** Callable type enumeration with the ECI specific callable type. */
public class EciCallableTypeEnum extends CallableTypeEnum {
  /**
   * The ECI specific callable type, created once with value 100.
   */
  public static final EciCallableTypeEnum ARGS_ECIPAR
      = new EciCallableTypeEnum(100, "ECI callable");
  
  protected EciCallableTypeEnum(int value, String name) {
    super(value, name);
  }
}
