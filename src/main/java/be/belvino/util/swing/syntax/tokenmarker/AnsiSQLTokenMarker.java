/*
 * Builds an ANSI SQL highlighter by filling the word tables of SQLTokenMarker with four fixed
 * vocabularies: keywords, data types, system functions and operators. Both constructors route
 * through the protected one. That constructor hands the ignoreCase flag to the parent and then
 * registers each list in turn, so every instance carries the same words. Subclasses can reuse the
 * vocabulary while choosing the flag themselves.
 */
package be.belvino.util.swing.syntax.tokenmarker;

/**
 * A sample token marker for ANSI SQL.
 */
public class AnsiSQLTokenMarker extends SQLTokenMarker
{
	/**
	 * Create a new AnsiSQLTokenMarker.
	 */
	public AnsiSQLTokenMarker()
	{
		// The public form passes false, so the parent always receives ignoreCase as false here.
		this(false);
	}

	protected AnsiSQLTokenMarker(boolean ignoreCase)
	{
		// The parent constructor runs before any registration, so the add methods below call into
		// a fully constructed parent.
		super(ignoreCase);
		addKeywords();
		addDataTypes();
		addSystemFunctions();
		addOperators();
	}

	/**
	 * Each word here goes through addKeyword once per constructed instance.
	 */
	private void addKeywords()
	{
		// Keywords
		addKeyword("ADD");
		addKeyword("ALTER");
		addKeyword("AS");
		addKeyword("BEGIN");
		addKeyword("BREAK");
		addKeyword("BY");
		addKeyword("CASCADE");
		addKeyword("CASE");
		addKeyword("CHECK");
		addKeyword("CHECKPOINT");
		addKeyword("COMMIT");
		addKeyword("CONSTRAINT");
		addKeyword("CONTAINS");
		addKeyword("CONTINUE");
		addKeyword("CREATE");
		addKeyword("CURSOR");
		addKeyword("DATABASE");
		addKeyword("DECLARE");
		addKeyword("DEFAULT");
		addKeyword("DELETE");
		addKeyword("DISTINCT");
		addKeyword("DROP");
		addKeyword("ELSE");
		addKeyword("END");
		addKeyword("FOREIGN");
		addKeyword("FROM");
		addKeyword("GROUP");
		addKeyword("HAVING");
		addKeyword("INNER");
		addKeyword("INSERT");
		addKeyword("INTO");
		addKeyword("IS");
		addKeyword("KEY");
		addKeyword("NOCHECK");
		addKeyword("OF");
		addKeyword("ON");
		addKeyword("ORDER");
		addKeyword("PRIMARY");
		addKeyword("REFERENCES");
		addKeyword("ROLLBACK");
		addKeyword("SELECT");
		addKeyword("TABLE");
		addKeyword("THEN");
		addKeyword("TO");
		addKeyword("TRANSACTION");
		addKeyword("UNION");
		addKeyword("UNIQUE");
		addKeyword("UPDATE");
		addKeyword("USE");
		addKeyword("VALUES");
		addKeyword("VIEW");
		addKeyword("WHEN");
		addKeyword("WHERE");
		addKeyword("WHILE");
		addKeyword("WITH");
	}

	/**
	 * Data type names are written in lowercase, unlike the other three lists, which are uppercase;
	 * how they match mixed-case text is decided by the parent.
	 */
	private void addDataTypes()
	{
		// Data Types
		addDataType("binary");
		addDataType("bit");
		addDataType("char");
		addDataType("character");
		addDataType("decimal");
		addDataType("float");
		addDataType("image");
		addDataType("int");
		addDataType("integer");
		addDataType("money");
		addDataType("numeric");
		addDataType("real");
		addDataType("smallint");
		addDataType("text");
		addDataType("timestamp");
		addDataType("tinyint");
		addDataType("varbinary");
		addDataType("varchar");
	}

	private void addSystemFunctions()
	{
		// System Functions
		addSystemFunction("ABS");
		addSystemFunction("ACOS");
		addSystemFunction("ASIN");
		addSystemFunction("ATAN");
		addSystemFunction("ATAN2");
		addSystemFunction("CAST");
		addSystemFunction("CEIL");
		addSystemFunction("COS");
		addSystemFunction("COSH");
		addSystemFunction("COT");
		addSystemFunction("EXP");
		addSystemFunction("FLOOR");
		addSystemFunction("LENGTH");
		addSystemFunction("LN");
		addSystemFunction("LOG");
		addSystemFunction("LOG10");
		addSystemFunction("LOWER");
		addSystemFunction("MAX");
		addSystemFunction("MIN");
		addSystemFunction("REPLACE");
		addSystemFunction("ROUND");
		addSystemFunction("SIGN");
		addSystemFunction("SIN");
		addSystemFunction("SINH");
		addSystemFunction("TAN");
		addSystemFunction("TANH");
		addSystemFunction("UPPER");
	}

	private void addOperators()
	{
		// Operators
		addOperator("ALL");
		addOperator("AND");
		addOperator("ANY");
		addOperator("BETWEEN");
		addOperator("CROSS");
		addOperator("EXISTS");
		addOperator("IN");
		addOperator("INTERSECT");
		addOperator("JOIN");
		addOperator("LIKE");
		addOperator("NOT");
		addOperator("NULL");
		addOperator("OR");
		addOperator("OUTER");
		addOperator("SOME");
	}
}
