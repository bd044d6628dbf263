package org.lansavel.util;

/**
 * Cloneable with a public clone(), so that pools can copy their template.
 */
public interface CloneableObject extends Cloneable {

	Object clone();
}
