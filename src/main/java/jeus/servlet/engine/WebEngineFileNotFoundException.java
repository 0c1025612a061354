package jeus.servlet.engine;

import java.io.FileNotFoundException;

/**
 * 페이지 또는 파일을 찾지 못할 때 던지는 예외
 *
 */
public class WebEngineFileNotFoundException extends FileNotFoundException {

    /**
     * 500 error를 발생시킬만한 파일인가?<br>
     * ex- welcome file 중에서 index.jsp가 없고 index.html이 존재하는 경우,<br>
     * ==> 이 경우는 html로 응답하면 된다. 404 error도 아니고 500 error도 아님<br>
     * ex- *.jsp 요청 했을 때 파일이 없는 경우 ==> 500 error<br>
     * 파일이 없으면 못 쓰기 때문에 already committed 상태가 되고, 500 error
     */
    private final boolean is500Error;

    public WebEngineFileNotFoundException(String msg) {
        this(msg, false);
    }

    /**
     * When is500Error is true, a missing file should end as a 500. The one-argument constructor
     * passes false.
     */
    public WebEngineFileNotFoundException(String msg, boolean is500Error) {
        super(msg);
        this.is500Error = is500Error;
    }

    public boolean is500Error() {
        return is500Error;
    }

}
