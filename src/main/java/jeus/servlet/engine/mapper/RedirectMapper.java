/*
 * Finds requests for an existing directory under the document base that lack a trailing slash. It
 * maps them to a redirect wrapper whose servletPath is the path with "/" appended.
 */
package jeus.servlet.engine.mapper;

import java.io.File;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.RedirectExecutionWrapper;

public class RedirectMapper implements Mapper<ExecutionWrapper> {

    private final Context context;

    public RedirectMapper(Context context) {
        this.context = context;
    }

    // a path naming an existing directory without a trailing slash is redirected to "path/"
    @Override
    public MapperResult<ExecutionWrapper> match(String path) {
        // Paths that already end in "/" are left to the other mappers.
        if (path.endsWith("/")) {
            return null;
        }

        // The normalized path is joined to the document base as a plain string, so the check is
        // made against the local file system.
        File file = new File(context.getDocumentBase() + Context.normPath(path));
        if (file.exists() && file.isDirectory()) {
            return new MapperResult<ExecutionWrapper>(new RedirectExecutionWrapper(), path + "/", null);
        }

        return null;
    }
}
