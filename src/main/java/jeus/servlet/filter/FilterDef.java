package jeus.servlet.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.deployment.descriptor.DescriptorException;

/**
 * The definition of a filter of a web application: its name, class, init parameters
 * and async support, as declared by web.xml, a web-fragment.xml, an annotation or
 * the ServletContext API.
 */
public class FilterDef implements Serializable {
	private static final long serialVersionUID = 70L;

	private RegistrationType registrationType = RegistrationType.CONTAINER;
	private String filterName;
	private String filterClass;
	private final Map<String, String> initParams = new HashMap<String, String>();
	/**
	 * Tells "not declared" apart from "declared false", which asyncSupported alone cannot do.
	 */
	private boolean isAsyncSupportedSet;
	private boolean asyncSupported;
	private boolean isSetByWebFragment;

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterClass() {
		return filterClass;
	}

	public void setClassName(String filterClass) {
		// Surrounding whitespace from a descriptor would otherwise become part of the class name.
		this.filterClass = filterClass != null ? filterClass.trim() : null;
	}

	public void addInitParameter(String name, String value) {
		// A null name or value is ignored. A repeated name replaces the earlier value.
		if (name != null && value != null) {
			initParams.put(name, value);
		}
	}

	/**
	 * @return the init parameters (modifiable)
	 */
	public Map<String, String> getParameterMap() {
		return initParams;
	}

	/**
	 * @return the init parameters (modifiable)
	 */
	public Map<String, String> getInitParamMap() {
		// Returns the same map as getParameterMap.
		return initParams;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public void setAsyncSupported(boolean asyncSupported) {
		this.isAsyncSupportedSet = true;
		this.asyncSupported = asyncSupported;
	}

	/**
	 * @return whether async-supported was declared for this filter
	 */
	public boolean isAsyncSupportedSetBy() {
		return isAsyncSupportedSet;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	public void setIsSetByWebFragment(boolean isSetByWebFragment) {
		this.isSetByWebFragment = isSetByWebFragment;
	}

	/**
	 * Checks the definitions of this filter in web fragments against each other.
	 * Elements declared in web.xml override those of the fragments; elements that
	 * web.xml does not declare must not conflict between fragments.
	 *
	 * @param conflictCandidates
	 *            the definitions of the same filter in web fragments
	 * @param isWebXml
	 *            whether this definition is the one of web.xml
	 * @throws DescriptorException
	 *             if two fragments declare the same element differently
	 */
	public void validateWith(List<FilterDef> conflictCandidates, boolean isWebXml) throws DescriptorException {
		validateInitParam(conflictCandidates, isWebXml);

		// For web.xml, filter-class is not compared. async-supported is compared only when web.xml
		// leaves it undeclared.
		if (isWebXml) {
			if (!isAsyncSupportedSetBy()) {
				validateAsyncSupported(conflictCandidates);
			}
		} else {
			validateFilterClass(conflictCandidates);
			validateAsyncSupported(conflictCandidates);
		}
	}

	private void validateFilterClass(List<FilterDef> conflictCandidates) throws DescriptorException {
		// With fewer than two fragments there is nothing to compare.
		if (conflictCandidates.size() <= 1) {
			return;
		}

		FilterDef one = conflictCandidates.get(0);
		for (int i = 1; i < conflictCandidates.size(); i++) {
			FilterDef another = conflictCandidates.get(i);
			// Every fragment is compared to the first. If the first has no class, no check is
			// made.
			if (one.getFilterClass() != null && !one.getFilterClass().equals(another.getFilterClass())) {
				throw new DescriptorException("The filter-class of the filter " + filterName
						+ " is declared differently in web fragments.");
			}
		}
	}

	private void validateInitParam(List<FilterDef> conflictCandidates, boolean isWebXml) throws DescriptorException {
		if (conflictCandidates.size() <= 1) {
			return;
		}

		Map<String, List<String>> gatheredParamMap = new HashMap<String, List<String>>();
		for (FilterDef conflictCandidate : conflictCandidates) {
			for (Map.Entry<String, String> entry : conflictCandidate.getInitParamMap().entrySet()) {
				// parameters already declared in web.xml take precedence over fragments
				if (isWebXml && getInitParamMap().containsKey(entry.getKey())) {
					continue;
				}

				List<String> values = gatheredParamMap.get(entry.getKey());
				if (values == null) {
					values = new ArrayList<String>();
					gatheredParamMap.put(entry.getKey(), values);
				}
				values.add(entry.getValue());
			}
		}

		// All fragment values of one name must be equal. For example, x=1 in one fragment and x=2
		// in another throws.
		for (Map.Entry<String, List<String>> entry : gatheredParamMap.entrySet()) {
			List<String> values = entry.getValue();
			String one = values.get(0);
			for (String other : values) {
				if (!one.equals(other)) {
					throw new DescriptorException("The init-param " + entry.getKey() + " of the filter " + filterName
							+ " is declared differently in web fragments.");
				}
			}
		}
	}

	private void validateAsyncSupported(List<FilterDef> conflictCandidates) throws DescriptorException {
		// Fragments that do not declare async-supported are left out, so true in one and
		// undeclared in another is not a conflict.
		List<Boolean> flags = new ArrayList<Boolean>();
		for (FilterDef filterDefOfFragment : conflictCandidates) {
			if (filterDefOfFragment.isAsyncSupportedSetBy()) {
				flags.add(filterDefOfFragment.isAsyncSupported());
			}
		}

		if (flags.size() > 1) {
			boolean one = flags.get(0);
			for (boolean another : flags) {
				if (one != another) {
					throw new DescriptorException("The async-supported of the filter " + filterName
							+ " is declared differently in web fragments.");
				}
			}
		}
	}

	@Override
	public String toString() {
		return "FilterDef[name=" + filterName + ", filterClass=" + filterClass + "]";
	}
}
