package jeus.servlet.listener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import jeus.deploy.archivist.AbstractArchive;

/**
 * Finds out, from the class file of a class of a web application, which of the
 * classes named by the @HandlesTypes of the ServletContainerInitializers it matches:
 * a class matches a type if it extends or implements it (directly or through its
 * super classes and interfaces found in the web application), and an annotation if
 * the class is annotated with it.
 * <p>
 * The results of the super types are kept in the maps of the navigator, so that each
 * class file is read once: the matched types of a class entry, or the class entries
 * that match nothing.
 */
public class HandlesTypesClassVisitor extends ClassVisitor {

	private final List<AbstractArchive> archiveList;
	private final Map<String, Class> asmDescriptorToClassMap;
	private final Map<String, Set<Class>> handlesTypesClassMap;
	/**
	 * Class entries already read that match nothing. Shared with every nested visitor and filled
	 * as super types are read.
	 */
	private final Set<String> nonHandlesTypesClassList;

	/**
	 * What this one class matches. Every visitor gets its own set, while the archive list and the
	 * three maps are shared.
	 */
	private final Set<Class> matchedHandlesTypes = new HashSet<Class>();

	public HandlesTypesClassVisitor(List<AbstractArchive> archiveList, Map<String, Class> asmDescriptorToClassMap,
			Map<String, Set<Class>> handlesTypesClassMap, Set<String> nonHandlesTypesClassList) {
		// ASM9 is the ASM API level this visitor is written against.
		super(Opcodes.ASM9);
		this.archiveList = archiveList;
		this.asmDescriptorToClassMap = asmDescriptorToClassMap;
		this.handlesTypesClassMap = handlesTypesClassMap;
		this.nonHandlesTypesClassList = nonHandlesTypesClassList;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// superName is null only for java/lang/Object, which has no super class to follow.
		if (superName != null) {
			checkSuperType(superName);
		}
		if (interfaces != null) {
			for (String interfaceName : interfaces) {
				checkSuperType(interfaceName);
			}
		}
	}

	@Override
	public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
		// Called only for annotations on the class itself, and both visible and invisible ones
		// count. Returning null skips the annotation's values, which are not needed.
		final Class annotationType = asmDescriptorToClassMap.get(descriptor);
		if (annotationType != null) {
			matchedHandlesTypes.add(annotationType);
		}
		return null;
	}

	/**
	 * @param internalName
	 *            the internal name (a/b/C) of a super class or interface
	 */
	private void checkSuperType(String internalName) {
		// The keys are descriptors, so "a/b/C" is looked up as "La/b/C;". The direct match is
		// recorded before any early return below.
		final Class type = asmDescriptorToClassMap.get("L" + internalName + ";");
		if (type != null) {
			matchedHandlesTypes.add(type);
		}

		// Object has no super type worth reading. Because the lookup above comes first, a
		// @HandlesTypes of Object still matches.
		if (internalName.equals("java/lang/Object")) {
			return;
		}

		final String classEntry = internalName + ".class";
		if (nonHandlesTypesClassList.contains(classEntry)) {
			return;
		}

		final Set<Class> superMatched = handlesTypesClassMap.get(classEntry);
		if (superMatched != null) {
			addInheritedTypes(superMatched);
			return;
		}

		// Reads the super type with a new visitor, so the walk goes depth first up the hierarchy.
		// Each level's result is stored before this returns.
		final Set<Class> navigated = navigateSuperType(classEntry);
		if (navigated == null) {
			// not a class of the web application: only the direct match counts
			return;
		}
		// An empty result goes to the set of entries matching nothing, so either outcome saves
		// reading this entry again.
		if (navigated.isEmpty()) {
			nonHandlesTypesClassList.add(classEntry);
		} else {
			handlesTypesClassMap.put(classEntry, navigated);
			addInheritedTypes(navigated);
		}
	}

	/**
	 * Adds the matched types of a super type, leaving out its annotations, which
	 * only match the annotated class itself.
	 */
	private void addInheritedTypes(Set<Class> superMatched) {
		for (Class type : superMatched) {
			if (!type.isAnnotation()) {
				matchedHandlesTypes.add(type);
			}
		}
	}

	/**
	 * Reads the class file of a super type from the archives of the web application.
	 *
	 * @return the matched types of the super type, or null if its class file is not in
	 *         the archives
	 */
	private Set<Class> navigateSuperType(String classEntry) {
		for (AbstractArchive archive : archiveList) {
			InputStream in = null;
			try {
				in = archive.getEntry(classEntry);
				// The first archive in list order that holds the entry wins.
				if (in == null) {
					continue;
				}
				final ClassReader classReader = new ClassReader(in);
				// Shares the maps, so types found deeper in the hierarchy are stored for every
				// later class.
				final HandlesTypesClassVisitor visitor = new HandlesTypesClassVisitor(archiveList,
						asmDescriptorToClassMap, handlesTypesClassMap, nonHandlesTypesClassList);
				// Only the header and the class annotations are needed, so method bodies, debug
				// info and frames are not parsed.
				classReader.accept(visitor, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				return visitor.getMatchedHandlesTypes();
			} catch (IOException e) {
				// try the next archive
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the @HandlesTypes classes the visited class matches
	 */
	public Set<Class> getMatchedHandlesTypes() {
		return matchedHandlesTypes;
	}
}
