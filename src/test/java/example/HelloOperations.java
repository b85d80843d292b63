/*
 * Declares the operations Hello serves: a greeting, and a refusal that throws Refused.
 */
package example;

public interface HelloOperations
{
    String greet(String name);

    void refuse(String reason) throws Refused;
}
