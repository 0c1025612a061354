/*
 * Locates and loads the JEUS-specific runtime descriptor of an extracted web application.
 * getJeusDescriptorPath finds the descriptor file, and loadWebDescriptors uses that path when no
 * deployment plan supplies the descriptor. It then turns the parsed ContextType into a
 * ContextDescriptor, which is cached in ctxDesc for later calls.
 */
package jeus.servlet.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.JeusWebDescriptorJaxbHelper;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.ObjectFactory;

import org.xml.sax.SAXException;

public class WarFile {

	private final String alternativeDD;
	private final String extratedRootDir;
	private ContextDescriptor ctxDesc;

	public WarFile(String extractedDirPath, String alternativeDD) {
		this.extratedRootDir = extractedDirPath;
		this.alternativeDD = alternativeDD;
	}

	/**
	 * An explicit alternativeDD path is returned unchecked; otherwise WEB-INF is scanned for a
	 * regular file named exactly jeus-web-dd.xml. Null is returned when WEB-INF cannot be listed
	 * (missing or not a directory), is empty, or lacks that file.
	 */
	public String getJeusDescriptorPath() {
		if (alternativeDD != null) {
			return alternativeDD;
		}

		String absPath = extratedRootDir + File.separator + "WEB-INF";
		String jeusDDName = null;
		File absFile = new File(absPath);
		File[] listFiles = absFile.listFiles();
		String fileName;

		if (listFiles == null) {
			return null;
		}

		if (listFiles.length == 0) {
			return null;
		}

		for (File oneFile : listFiles) {
			fileName = oneFile.getName();
			if (oneFile.isFile() && fileName != null
					&& fileName.equals("jeus-web-dd.xml")) {
				jeusDDName = fileName;
				break;
			}
		}
		if (jeusDDName == null) {
			return null;
		}

		return extratedRootDir + File.separator + "WEB-INF" + File.separator
				+ jeusDDName;
	}


	/**
	 * openArchiveStatic runs on every call, but the descriptor is built only once. The source is
	 * chosen in this order: the deployment plan's JAXB object, then the descriptor file on disk,
	 * then an empty ContextType from the object factory.
	 */
	public ContextDescriptor loadWebDescriptors(
			VirtualHostDescriptor virtualHostDescriptor,
			DeploymentPlanApplier deploymentPlanApplier) throws IOException,
			JAXBException, SAXException, DescriptorException {

		FileArchiveFactory.openArchiveStatic(extratedRootDir);

		if (ctxDesc == null) {
			ContextType contextType = null;
			boolean isDDfileExist = false;

			if (deploymentPlanApplier != null && deploymentPlanApplier.getJEUSDDJAXB() != null) {
				contextType = (ContextType) deploymentPlanApplier.getJEUSDDJAXB();
			}

			if (contextType == null) {
				String jeusDDPath = getJeusDescriptorPath();
				if (jeusDDPath == null) {
					ObjectFactory jeusDDObjectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
					contextType = jeusDDObjectFactory.createContextType();
					// With no file found, the descriptor is built from defaults and is recorded as
					// not coming from a file.
					isDDfileExist = false;					
				} else {
					FileInputStream is = null;
					isDDfileExist = true;
					try {
						is = new FileInputStream(new File(jeusDDPath));
						contextType = (ContextType) new WebRuntimeDDFile(null).getDeploymentDescriptor(is);
					} finally {
						if (is != null) {
							try {
								// An IOException thrown while closing is ignored, so the parsed
								// result or the parse exception from the try block is what the
								// caller sees.
								is.close();
							} catch (IOException e) {
							}
						}
					}				
				}
			}

			ctxDesc = JeusWebDescriptorJaxbHelper.getContextDescriptor(contextType,
					virtualHostDescriptor);
			
			// A descriptor taken from the deployment plan also leaves this flag false, because
			// only the file branch sets it to true.
			ctxDesc.setDDfileExist(isDDfileExist);
		}

		return ctxDesc;
	}
}
