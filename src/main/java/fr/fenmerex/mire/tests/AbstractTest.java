package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Classe parente des tests du mire : un contrôle portant sur un composant de l'application.
 * 
 * @param <T> le type du composant testé.
 */
public abstract class AbstractTest<T> extends HealthCheck implements BeanNameAware, InitializingBean {

	/** Le composant testé */
	private T component;

	/** Le nom du composant, clé du test dans le registre */
	private String componentName;

	/** Le type du composant */
	private String componentType;

	/** Les tests donnent le détail de leur résultat */
	protected boolean detailed = true;

	public T getComponent() {
		return component;
	}

	public void setComponent(T component) {
		this.component = component;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	/**
	 * The bean name is the component name only when none is set yet, by a constructor or a
	 * componentName property.
	 */
	public void setBeanName(String name) {
		if (componentName == null) {
			componentName = name;
		}
	}

	public void afterPropertiesSet() throws Exception {
		// rien à faire ici
	}
}
