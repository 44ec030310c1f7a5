/*
 * Collects a subclass's configuration properties by reflection into one read-only map keyed by
 * each property's key. Three lazily built sources feed it: final backing fields of Property type,
 * members delegated to a Property, and public nested objects extending ObjectProperty. Nothing is
 * scanned until variables is first read, and each source is then computed once.
 */
package me.norlano.celestialconfig

import java.util.Collections
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import java.lang.reflect.Modifier

import me.norlano.celestialconfig.properties.ObjectProperty

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class VariableLookup {
  /**
   * Merge order decides duplicate keys: a delegated entry replaces one from actualVariables, and
   * objects replace both; within one source, associateBy keeps the last match.
   */
  val variables: Map<String, Property<*>> by lazy {
    val map = mutableMapOf<String, Property<*>>()
    map += actualVariables
    map += delegated
    map += objects
    Collections.unmodifiableMap(map)
  }

  /**
   * Throws for a Property member with no backing field or a non-final field, and fails on an empty
   * key.
   */
  private val actualVariables: Map<String, Property<*>> by lazy {
    this::class.memberProperties
      .asSequence()
      .filter { it.returnType.isSubtypeOf(Property::class.starProjectedType) }
      .onEach { if(it.javaField == null) throw IllegalStateException("Property fields cannot make use of get() syntax") }
      .onEach { if(!Modifier.isFinal(it.javaField!!.modifiers)) throw IllegalStateException("Property field must be final") }
      .onEach { it.isAccessible = true }
      .map { it.getter.call(this) as Property<*> }
      .onEach { require(it.key.isNotEmpty()) { "Property key cannot be an empty string" } }
      .associateBy { it.key }
  }

  /**
   * Members whose delegate is not a Property yield null and are dropped.
   */
  private val delegated: Map<String, Property<*>> by lazy {
    this::class.memberProperties
      .asSequence()
      .map { it.getDelegate(this) }
      .filterNotNull()
      .associateBy { it.key }
  }

  private val objects: Map<String, ObjectProperty<*>> by lazy {
    this::class.nestedClasses
      .asSequence()
      .filter { it.visibility == KVisibility.PUBLIC }
      .filter { it.objectInstance != null }
      .filter { it.isSubclassOf(ObjectProperty::class) }
      .map { it.objectInstance as ObjectProperty<*> }
      .onEach { require(it.key.isNotEmpty()) { "Object key cannot be an empty string" } }
      .associateBy { it.key }
  }

  // Returns the Property this member delegates to, or null if it isn't delegated to one
  @Suppress("UNCHECKED_CAST")
  internal fun KProperty1<out VariableLookup, *>.getDelegate(receiver: Any): Property<*>? {
    // The out projection bars passing receiver, so this cast lets the KProperty1 member
    // getDelegate be called.
    this as KProperty1<Any, *>
    isAccessible = true
    return getDelegate(receiver) as? Property<*>
  }
}
