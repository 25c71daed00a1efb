package jp.co.calvotor.am2.mjmobile.purchase;

/**
 *  Minimal replacement for auto generated resource class
 * @hide
 */
public final class R
{
  /**
   * @hide
   */
  private R() {}
}
