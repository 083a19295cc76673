package palio.modules.beans;

/**
 * A small JavaBean the beans module hands out (Beans.getTestClass) and uses in Beans.main to try
 * its property helpers: a String[] property and a String property with a non-null default.
 */
public class TestClass {
  private String[] prop1;
  private String prop2 = "Cheese";

  public TestClass() {
  }

  public String[] getProp1() {
    return prop1;
  }

  public void setProp1(String[] prop1) {
    this.prop1 = prop1;
  }

  public String getProp2() {
    return prop2;
  }

  public void setProp2(String prop2) {
    this.prop2 = prop2;
  }
}
