package jeus.servlet.loader;

import java.util.HashMap;
import java.util.Map;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.util.ExecutionContext;

/**
 * Each preContextSwitch pushes one ExecutionContext and must be paired with exactly one
 * postContextSwitch, which pops it.
 */
public class WebAppContextSwitch {

	// ExecutionContext 상에서 현재 Web 관련 컨텍스트 인스턴스 등을 저장할 때 사용할 페어들에서의 키
	static final String EC_WEB_CONTEXT_KEY = "jeus.servlet.engine.contextInstance";
	// ExecutionContext 상에서 현재 Execution wrapper 를 저장할 때 사용할 페어들에서의 키
	static final String EC_EXECUTION_WRAPPER_KEY = "jeus.servlet.engine.executionWrapper";

	/**
	 * A new execution context for the web context of the given loader's parent is pushed into the ExecutionContext
	 * Stack.
	 */
	@Deprecated
	public static void preContextSwitch(ServletReloader loader) {
		preContextSwitch(loader.getParent());
	}

	public static void preContextSwitch(ContextLoader contextLoader) {
		Context context = null;
		if (contextLoader != null) {
			context = contextLoader.getContext();
		}

		// A null context still pushes an ExecutionContext with an empty map, so the matching
		// postContextSwitch pop stays balanced.
		preContextSwitch(context, null, null, null);
	}

	public static ExecutionContext preContextSwitch(Context context, HttpServletRequestImpl request,
			HttpServletResponseImpl response, ExecutionWrapper executionWrapper) {
		Map<String, Object> map;
		if (context != null) {
			// The context's map is copied, so entries added below never change the context's own
			// map. Keys put here override the same keys from the copy.
			map = new HashMap<>(context.getExecutionContextMap());

			map.put("jeus.contextloader", context.getContextLoader());
			map.put(EC_WEB_CONTEXT_KEY, context);
			map.put("jeus.container.execution-module", context.getWebModuleDeployer());
		}
		else {
			map = new HashMap<>();
		}

		// Context 상관없이 request 정보는 해당 쓰레드에서 가져와야 하기 때문에 별도로 추가
		if (request != null) {
			// The response is stored only together with a non-null request.
			map.put("jeus.servlet.engine.request_instance", request);
			map.put("jeus.servlet.engine.response_instance", response);
		}

		if (executionWrapper != null) {
			map.put(EC_EXECUTION_WRAPPER_KEY, executionWrapper);
		}

		ExecutionContext executionContext = new ExecutionContext(map, false);
		ExecutionContext.push(executionContext);
		return executionContext;
	}

	/**
	 * the old execution context is popped from the ExecutionContext Stack.
	 */
	public static void postContextSwitch() {
		ExecutionContext.pop();
	}

	private static ExecutionContext getExecutionContext() {
		ExecutionContext executionContext = ExecutionContext.getExecutionContext();
		// The assertion runs only with -ea. Callers are expected to be inside a
		// preContextSwitch/postContextSwitch pair.
		assert executionContext != null;
		return executionContext;
	}

	public static Context getCurrentWebContext() {
		ExecutionContext executionContext = getExecutionContext();
		assert executionContext != null;
		return (Context) executionContext.get(EC_WEB_CONTEXT_KEY);
	}

	public static ExecutionWrapper getCurrentExecutionWrapper() {
		ExecutionContext executionContext = getExecutionContext();
		assert executionContext != null;
		return (ExecutionWrapper) executionContext.get(EC_EXECUTION_WRAPPER_KEY);
	}
}
