package example;

import example.sci.Greeting;

/** A Greeting that the library's ServletContainerInitializer finds through @HandlesTypes. */
public class EnglishGreeting implements Greeting {
    @Override
    public String greet() {
        // Gives "Hello from EnglishGreeting"; a subclass would report its own name.
        return "Hello from " + getClass().getSimpleName();
    }
}
