/*
 * Each mapping strategy returns a result for a path, or null when it does not apply.
 */
package jeus.servlet.engine.mapper;

public interface Mapper<T> {
    MapperResult<T> match(String path);
}
