package jeus.servlet.engine.multipart;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Response;
import jeus.servlet.TestWebApp;
import org.junit.Test;

/** The multipart upload job: a {@code @MultipartConfig} servlet gets its parts, and a part over max-file-size gets 413. */
public class MultipartTest {

    /** Answers the text field, the number of parts, and the file part as saved by Part.write into the temp dir. */
    @WebServlet("/upload")
    @MultipartConfig(maxFileSize = 100)
    public static class UploadServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String text = req.getParameter("text");
            Part file = req.getPart("file");
            // @MultipartConfig gives no location, so the relative name lands in the context's temp
            // dir, where the next line reads it.
            file.write("saved.txt");
            File saved = new File((File) getServletContext().getAttribute(ServletContext.TEMPDIR), "saved.txt");
            // getParts counts the text field and the file part, which gives 2.
            resp.getWriter().print("text=" + text + " parts=" + req.getParts().size() + " "
                    + file.getSubmittedFileName() + "=" + new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void uploadsPartsAndRefusesAPartOverMaxFileSize() throws Exception {
        // The application is reached under /upload, so the servlet's URL is /upload/upload.
        TestWebApp app = new TestWebApp("upload").jeusWebDd("/upload", "").classes(UploadServlet.class);
        ServerHarness.start(ServerHarness.exampleConfig(), app.dir());
        try {
            int port = ServerHarness.port("http-server");
            Response ok = ServerHarness.send(port, upload("file content"));
            assertEquals(ok.toString(), 200, ok.status);
            assertEquals("text=abc parts=2 a.txt=file content", ok.body);
            // 101 bytes is one over maxFileSize = 100, which must give 413.
            char[] big = new char[101];
            Arrays.fill(big, 'x');
            assertEquals(413, ServerHarness.send(port, upload(new String(big))).status);
        } finally {
            ServerHarness.stop();
        }
    }

    private static String upload(String fileContent) {
        // The boundary is "b". Each part starts with --b, and --b-- closes the body.
        String body = "--b\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nabc\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n--b--\r\n";
        return "POST /upload/upload HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + "Content-Type: multipart/form-data; boundary=b\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }
}
