/*
 * Builds a WebAppDescriptor flagged as a fragment from a parsed web-fragment binding. Version and
 * metadata-complete go first, then the elements shared with web.xml. A pass over the same element
 * list then picks out the ordering and name entries. Last come the web-common descriptor, the
 * servlet context name and validation, in that order.
 */
package jeus.servlet.deployment.descriptor;

import java.util.List;

import javax.xml.bind.JAXBElement;

import jeus.servlet.deployment.ConfigConstants;
import jeus.xml.binding.j2ee.JavaIdentifierType;
import jeus.xml.binding.j2ee.OrderingOrderingType;
import jeus.xml.binding.j2ee.OrderingOthersType;
import jeus.xml.binding.j2ee.OrderingType;
import jeus.xml.binding.j2ee.WebFragmentType;

public class WebFragmentXmlJaxbHelper implements ConfigConstants {

	/**
	 * Each helper reads config.getDescriptionAndDisplayNameAndIcon() and writes into the same
	 * result object.
	 */
	public static WebAppDescriptor convertFromJaxb(WebFragmentType config) throws DescriptorException {

		WebAppDescriptor result = new WebAppDescriptor();
		result.setFragment(true);

		boolean metadataComplete;
		// Metadata-complete is true only when the attribute is both set and true; an absent
		// attribute gives false.
		if (config.isSetMetadataComplete() && config.isMetadataComplete()) {
			metadataComplete = true;
		} else {
			metadataComplete = false;
		}
		WebXmlJaxbHelper.setVersionAndMetadaComplete(result, config.getVersion(), metadataComplete);
		List<JAXBElement<?>> elements = config.getDescriptionAndDisplayNameAndIcon();
		WebXmlJaxbHelper.configureCommonElements(elements, result);

		// Only OrderingType and JavaIdentifierType values are handled in this pass; every other
		// element type is skipped here.
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			JAXBElement<?> elem = elements.get(i);
			Object elemValue = elem.getValue();

			if (elemValue instanceof OrderingType) {
				// Each ordering element builds a new OrderingDescriptor and hands it to the
				// result, so repeated elements each trigger their own set call.
				processOrderings((OrderingType) elemValue, result);
			} else if (elemValue instanceof JavaIdentifierType) {
				processNames((JavaIdentifierType) elemValue, result);
			}
		}

		// base
		WebCommonDescriptor webCommonDesc = WebCommonJaxbHelper
				.configWebCommon(config.getDescriptionAndDisplayNameAndIcon(), result);
		result.setWebCommonDescriptor(webCommonDesc);

		/* after reading originalDD to webAppDesc, must set SevletContextName */
		WebXmlJaxbHelper.setServletContextName24(config.getDescriptionAndDisplayNameAndIcon(), result);

		/* after reading originalDD to webAppDesc, must check descriptor */
		WebXmlJaxbHelper.validate(config.getDescriptionAndDisplayNameAndIcon(), result);
		return result;
	}

	/**
	 * Copies the before and after clauses into an OrderingDescriptor. A clause that is absent
	 * leaves that side untouched.
	 */
	private static void processOrderings(OrderingType config, WebAppDescriptor webAppDesc) {
		OrderingDescriptor orderingDesc = new OrderingDescriptor();

		OrderingOrderingType afterType = config.getAfter();
		if (afterType != null) {
			List<JavaIdentifierType> afterNames = afterType.getName();
			if (afterNames != null) {
				orderingDesc.setAfterNames(afterNames);
			}
			OrderingOthersType afterOthers = afterType.getOthers();
			// Only the presence of the others element matters; its content is not read.
			if (afterOthers != null) {
				orderingDesc.setAfterOthers(true);
			}
		}

		OrderingOrderingType beforeType = config.getBefore();
		if (beforeType != null) {
			List<JavaIdentifierType> beforeNames = beforeType.getName();
			if (beforeNames != null) {
				orderingDesc.setBeforeNames(beforeNames);
			}
			OrderingOthersType beforeOthers = beforeType.getOthers();
			if (beforeOthers != null) {
				orderingDesc.setBeforeOthers(true);
			}
		}

		// The descriptor is set even when both clauses were absent, so an empty ordering element
		// still yields an OrderingDescriptor.
		webAppDesc.setOrderingDescriptor(orderingDesc);
	}

	/**
	 * Passes the identifier's text straight to setName with no trimming or checks.
	 */
	private static void processNames(JavaIdentifierType value, WebAppDescriptor webAppDesc) {
		String name = value.getValue();
		webAppDesc.setName(name);
		return;
	}
}
