package example.sci;

/** The type that ExampleInitializer asks the container for. */
public interface Greeting {
    /**
     * Its result is listed, sorted, by the /sci servlet.
     */
    String greet();
}
