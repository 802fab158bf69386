package fr.fenmerex.mire.tests;

import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.HibernateEntityManagerFactory;

/**
 * Test d'une {@link EntityManagerFactory}.
 * cette classe ne faisant que réutlisiliser le test d'une {@link HbnSsnFactoryTest}
 * il n'est possible de tester qu'un {@link org.hibernate.ejb.HibernateEntityManagerFactory}
 * <pre>
 * <bean class="fr.fenmerex.mire.tests.EntityManagerFactoryFactoryTest">
 * <property name="target">
 * <bean class="org.springframework.orm.jpa.JpaTransactionManager">
 *		<property name="entityManagerFactory" ref="entityManagerFactory" />
 *	</bean>
 *</property>>
 *</bean>
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class EntityManagerFactoryTest extends HbnSsnFactoryTest {

	/**
	 * Constructeur
	 */
	public EntityManagerFactoryTest(EntityManagerFactory emf, String beanId) {
		// Only a HibernateEntityManagerFactory is accepted. Any other factory fails the cast with
		// ClassCastException during construction, not during the check.
		super(((HibernateEntityManagerFactory) emf).getSessionFactory(), beanId);
		setComponentType("EntityManagerFactory");
	}
}
