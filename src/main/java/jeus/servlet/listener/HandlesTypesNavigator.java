/*
 * Finds the classes in web archives that match a fixed set of handled types, and records the
 * loaded classes that match each of those types. The constructor keys each handled type by its ASM
 * descriptor. navigateClass is then called for each class entry: it reads the entry's bytecode
 * with ASM and loads the class through the context loader only when at least one type matched. Two
 * caches are also passed to the bytecode visitor: one holds entries known to match and one holds
 * entries known not to match, so an entry found in either is not read again. Results build up in
 * one map, which getClassToRealClassesMap returns.
 */
package jeus.servlet.listener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.deploy.archivist.AbstractArchive;
import jeus.servlet.ServletLoggers;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import jeus.util.logging.JeusLogger;

public class HandlesTypesNavigator {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	/**
	 * Keys use the JVM descriptor form that ASM works with, so that the visitor can compare them
	 * with names read from bytecode; for example, java.util.List becomes "Ljava/util/List;".
	 */
	private final Map<String, Class> asmDescriptorToClassMap = new HashMap<String, Class>();
	private final Map<String, Set<Class>> handlesTypesClassEntryMap = new HashMap<String, Set<Class>>();
	private final Set<String> nonHandlesTypesClassEntryList = new HashSet<String>();
	private final List<AbstractArchive> webArchivesOfStandardLocations;
	private final ContextLoader contextLoader;

	private final Map<Class, Collection<Class<?>>> classToRealClassesMap = new HashMap<Class, Collection<Class<?>>>();

	public HandlesTypesNavigator(Set<Class> handlesTypesClasses, List<AbstractArchive> webArchivesOfStandardLocations,
			ContextLoader contextLoader) {
		this.webArchivesOfStandardLocations = webArchivesOfStandardLocations;
		this.contextLoader = contextLoader;

		for (Class clazz : handlesTypesClasses) {
			asmDescriptorToClassMap.put(Type.getDescriptor(clazz), clazz);
		}
	}

	public void navigateClass(String classEntry, AbstractArchive archive) {
		// An entry already known not to match is dropped without opening the archive again.
		if (nonHandlesTypesClassEntryList.contains(classEntry))
			return;

		try {
			boolean needToLoadClass;
			Set<Class> matchedHandlesTypes;
			if (handlesTypesClassEntryMap.containsKey(classEntry)) {
				needToLoadClass = true;
				matchedHandlesTypes = handlesTypesClassEntryMap.get(classEntry);
			} else {
				matchedHandlesTypes = getMatchedHandlesTypes(webArchivesOfStandardLocations, archive, classEntry,
						asmDescriptorToClassMap, handlesTypesClassEntryMap, nonHandlesTypesClassEntryList);
				needToLoadClass = !matchedHandlesTypes.isEmpty();
				if (needToLoadClass)
					handlesTypesClassEntryMap.put(classEntry, matchedHandlesTypes);
			}

			if (needToLoadClass) {
				// Turns an entry path into a binary class name, e.g. "com/acme/Foo.class" becomes
				// "com.acme.Foo"; for an entry without ".class", substring throws and the catch
				// below logs it.
				String className = classEntry.substring(0, classEntry.lastIndexOf(".class")).replace('/', '.');
				Class realClass = contextLoader.loadClass(className);

				for (Class handleType : matchedHandlesTypes) {
					Collection<Class<?>> realClasses = classToRealClassesMap.get(handleType);
					if (realClasses == null) {
						realClasses = new HashSet<Class<?>>();
						classToRealClassesMap.put(handleType, realClasses);
					}
					realClasses.add(realClass);
				}
			}
		} catch (Exception ex) {
			// A failure to read, match or load one entry is logged and swallowed, so the caller
			// can go on with the next entry.
			if (logger.isLoggable(JeusMessage_WebContainer2._3911_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3911_LEVEL, JeusMessage_WebContainer2._3911, classEntry, ex);
			}
		}
	}

	private Set<Class> getMatchedHandlesTypes(List<AbstractArchive> archiveList, AbstractArchive archive, String entry,
			Map<String, Class> asmDescriptorToClassMap, Map<String, Set<Class>> handlesTypesClassMap, Set<String> nonHandlesTypesClassList)
					throws IOException {
		InputStream classIs = archive.getEntry(entry);

		try {
			ClassReader cr = new ClassReader(classIs);
			HandlesTypesClassVisitor classVisitor = new HandlesTypesClassVisitor(archiveList, asmDescriptorToClassMap,
					handlesTypesClassMap, nonHandlesTypesClassList);
			cr.accept(classVisitor, 0);
			return classVisitor.getMatchedHandlesTypes();
		} finally {
			try {
				if (classIs != null) {
					classIs.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public Map<Class, Collection<Class<?>>> getClassToRealClassesMap() {
		return classToRealClassesMap;
	}
}
