/*
 * Adds and removes virtual hosts in the running web container when entries are added to or removed
 * from the configured virtual host list. Each call reads the live webEngine node, changes the
 * container through its manager, registers or drops the per-host modify observer, records a
 * configuration change and then updates the live list. An add that the container cannot take is
 * recorded as pending and leaves the live list untouched.
 */
package jeus.servlet.engine.config;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.util.XmlUtils;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.VirtualHostType;
import jeus.xml.binding.jeusDD.WebContainerType;

public class VirtualHostTypeListHandler extends AbstractModifyObserver implements ListHandler<VirtualHostType> {
	public VirtualHostTypeListHandler() {
		this.query = QueryFactory.getVirtualHostQuery();
	}

	public String getId() {
		return "virtualHostName";
	}

	@Override
	public void add(Observable observable, String id, VirtualHostType target) {
		// Defaults are filled in first so the descriptor is built from a complete virtual host
		// element.
		XmlUtils.fillDefault(target);
		WebContainerType resultJaxb = (WebContainerType)
				Utils.read(observable.getRootObject(), getServerQuery() + "." + "webEngine");

		WebContainerDescriptor webContainerDescriptor =
				WebContainer.getInstance().getContainerManager().getWebContainerDescriptor();
		VirtualHostDescriptor virtualHostDescriptor = null;
		try {
			virtualHostDescriptor = WebContainerJaxbHelper.makeVirtualHostDescriptor(target, webContainerDescriptor);
		} catch (DescriptorException e) {
			// The descriptor could not be built, so the host is not created now and the change
			// stays pending.
			getObserverConfigurationChange(observable, null, target, target).setPending();
			return;
		}

		assert virtualHostDescriptor != null;
		WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
		try {
			wcm.addVirtualHost(virtualHostDescriptor);
		} catch (ContainerException e) {
			getObserverConfigurationChange(observable, null, target, target).setPending();
			return;
		}
		// Only a host the container accepted gets an observer for later edits of its settings.
		wcm.addVirtualHostTypeModifyObserver(id);

		ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
		configurationChange.setActivated();
		// The live list grows only after a successful add, so both failure paths above leave it as
		// it was.
		resultJaxb.getVirtualHost().add(target);
	}

	@Override
	public void remove(Observable observable, String id, VirtualHostType target) {
		WebContainerType resultJaxb = (WebContainerType)
				Utils.read(observable.getRootObject(), getServerQuery() + "." + "webEngine");

		WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
		wcm.removeVirtualHost(target.getVirtualHostName(), target.getHostName());
		wcm.removeVirtualHostTypeModifyObserver(id);

		ConfigurationChange configurationChange = getObserverConfigurationChange(observable, target, null, null);
		configurationChange.setActivated();
		resultJaxb.getVirtualHost().remove(target);
	}
}
