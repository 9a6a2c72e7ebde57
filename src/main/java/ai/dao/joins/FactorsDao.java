package ai.dao.joins;

/**
 * The factors that a structured proximity matcher is given.
 */
public class FactorsDao {
}
