/*
 * Fallback helper: never sandboxed, no start-up work, base-class behavior otherwise.
 */
package com.pelnovia.apps.md.controller.platforms;

public class DefaultHelper extends PlatformHelper
{
  public boolean isSandboxed() { return false; }
  public boolean isConstrainedToSandbox() { return false; }
  public void initHelper() {}
}
