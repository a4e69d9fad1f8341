/*
 * Holds an error type and message for path management, and sorts error types into those that must
 * stop path finding and those that need not.
 */
package com.brabevel.core.pathfinding.models;

public class PathManagementError
{
	/*
	     Members
	 */
	private String errorMessage;
	private Type errorType;

	public PathManagementError(Type type, String message){
		this.errorMessage = message;
		this.errorType = type;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Type getErrorType() { return errorType; }

	public enum Type{
		PATH_CALCULATION_FAILED,
		PATH_UPDATE_FAILED,
		NO_DESTINATION_SELECTED,
		NO_POSITION_CALCULATED
	}

	/**
	 * @return Whether the error type requires path finding to abort or not.
	 */
	public boolean shouldAbortPathFinding() {

		// Only NO_DESTINATION_SELECTED and PATH_CALCULATION_FAILED abort; PATH_UPDATE_FAILED and
		// NO_POSITION_CALCULATED fall through to false.
		switch (getErrorType()){

			case NO_DESTINATION_SELECTED:
			case PATH_CALCULATION_FAILED:
				return true;
		}

		return false;
	}
}
