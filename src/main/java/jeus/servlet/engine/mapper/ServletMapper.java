/*
 * Tries the registered mappers in the order they were added and returns the first non-null result,
 * so the order of add calls sets precedence.
 */
package jeus.servlet.engine.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * find mapping ServletWrapper from the requestURI using some mappers.
 */
public class ServletMapper<T> {
    /**
     * The initial capacity of 6 only sizes the list; any number of mappers can be added.
     */
    private List<Mapper<T>> mappers = new ArrayList<Mapper<T>>(6);

    private HashMap<String, MapperResult<T>> resultMap;

    public void add(Mapper<T> mapper) {
        mappers.add(mapper);
    }

    public MapperResult<T> lookupServlet(String path) {
        MapperResult<T> result = null;

        for (Mapper<T> mapper : mappers) {
            result = mapper.match(path);
            if (result != null) {
                break;
            }
        }

        // This is null when no mapper matched or none are registered.
        return result;
    }
}
