package example;

/** A bean for the example JSP's standard actions. */
public class GreetingBean {
    /**
     * Default when the JSP sets no name, giving "Hello, nobody".
     */
    private String name = "nobody";

    public void setName(String name) {
        this.name = name;
    }

    public String getGreeting() {
        return "Hello, " + name;
    }
}
